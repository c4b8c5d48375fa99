package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A node type, keyed by name/version.
 */
interface NodeType : KMFContainer, TypeDefinition {

    var name : String?

    var version : String?

    var factoryBean : String?

    var bean : String?

    var abstract : Boolean?

    /**
     * Contained: the dictionary type takes this node type as its container.
     */
    var dictionaryType : DictionaryType?

    var deployUnit : DeployUnit?

    var superTypes : List<TypeDefinition>

    fun addSuperTypes(superTypesP : TypeDefinition)
    fun addAllSuperTypes(superTypesP : List<TypeDefinition>)
    fun removeSuperTypes(superTypesP : TypeDefinition)
    fun removeAllSuperTypes()
    /**
     * Returns null when no super type has the key.
     */
    fun findSuperTypesByID(key : String) : TypeDefinition?

}
