/*
 * Declares a channel type as a TypeDefinition and KMFContainer with nullable name, version, bean,
 * abstract flag and binding and fragment bounds, a contained dictionary type, a deploy unit, and a
 * list of super types that can be set, added to, removed from or searched by key.
 */
package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A channel type, keyed by name/version.
 */
interface ChannelType : KMFContainer, TypeDefinition {

    fun getName(): String?
    fun setName(p_name: String?)
    fun getVersion(): String?
    fun setVersion(p_version: String?)
    fun getFactoryBean(): String?
    fun setFactoryBean(p_factoryBean: String?)
    fun getBean(): String?
    fun setBean(p_bean: String?)
    fun getAbstract(): Boolean?
    fun setAbstract(p_abstract: Boolean?)
    /**
     * Each bound is a separate nullable Int; nothing declared here ties a lower bound to its upper
     * one.
     */
    fun getLowerBindings(): Int?
    fun setLowerBindings(p_lowerBindings: Int?)
    fun getUpperBindings(): Int?
    fun setUpperBindings(p_upperBindings: Int?)
    fun getLowerFragments(): Int?
    fun setLowerFragments(p_lowerFragments: Int?)
    fun getUpperFragments(): Int?
    fun setUpperFragments(p_upperFragments: Int?)

    /**
     * Contained: the dictionary type takes this channel type as its container.
     */
    fun getDictionaryType(): DictionaryType?
    fun setDictionaryType(dictionaryTypeP: DictionaryType?)
    fun getDeployUnit(): DeployUnit?
    fun setDeployUnit(deployUnitP: DeployUnit?)

    fun getSuperTypes(): List<TypeDefinition>
    fun setSuperTypes(superTypesP: List<TypeDefinition>)
    fun addSuperTypes(superTypesP: TypeDefinition)
    fun addAllSuperTypes(superTypesP: List<TypeDefinition>)
    fun removeSuperTypes(superTypesP: TypeDefinition)
    fun removeAllSuperTypes()
    /**
     * Returns null when no super type has the key.
     */
    fun findSuperTypesByID(key: String): TypeDefinition?

}
