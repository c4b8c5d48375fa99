package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A typed element, keyed by name, whose generic types are typed elements too.
 */
interface TypedElement : KMFContainer {

    var name : String?

    var genericTypes : List<TypedElement>

    fun addGenericTypes(genericTypesP : TypedElement)
    fun addAllGenericTypes(genericTypesP : List<TypedElement>)
    fun removeGenericTypes(genericTypesP : TypedElement)
    fun removeAllGenericTypes()
    /**
     * Returns null when no generic type has the key.
     */
    fun findGenericTypesByID(key : String) : TypedElement?

}
