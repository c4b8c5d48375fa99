/*
 * Implements a channel type model element on top of the KMFContainerImpl interface, whose default
 * methods work on the container, cache and listener state held in the overridden internal_
 * properties. Nine attributes are stored as plain fields. Name and version together form the
 * element's key, so changing either one clears the key and path caches, asks the parent to
 * re-index this element and runs cleanCacheVisitor. dictionaryType is a containment that moves
 * container ownership, deployUnit is a plain reference, and superTypes is a map of type
 * definitions indexed by their keys. Setters and reflexiveMutator both route into the same
 * internal_ methods that fire model events, and queries, ID lookups and visitors read those same
 * fields.
 */
package org.dorbevio.impl

import org.dorbevio.ChannelType
import org.dorbevio.DeployUnit
import org.dorbevio.DictionaryType
import org.dorbevio.TypeDefinition
import org.dorbevio.container.KMFContainerImpl
import org.dorbevio.container.RemoveFromContainerCommand
import org.dorbevio.container.cleanCacheVisitor
import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor
import org.dorbevio.util.Constants

/**
 * KMFContainerImpl is listed without a constructor call, so it is an interface. The properties
 * below are the storage its default methods use, and each super<KMFContainerImpl> call at the end
 * of the class selects its implementation explicitly.
 */
class ChannelTypeImpl : KMFContainerImpl, ChannelType {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    /**
     * delete() runs this command, when one is present, to detach the element from its container
     * before clearing its own references.
     */
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    /**
     * key_cache is filled lazily by internalGetKey. Name and version changes set both caches to
     * null, because the key is built from those two values.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null


    /**
     * The unset command runs first, then both single references are dropped through their setters.
     * Those setters fire SET events and throw on read-only elements, and clearing dictionaryType
     * also detaches the contained child. superTypes is cleared on the raw map, so no REMOVE_ALL
     * event fires for it.
     */
    override fun delete() {
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }

        setDeployUnit(null)
        setDictionaryType(null)
        get_superTypes().clear()

    }


    /**
     * Key attribute: together with version it forms the value returned by internalGetKey.
     */
    private var nameValue: String? = Constants.STRING_DEFAULTVAL

    override fun getName(): String? {
        return nameValue
    }

    override fun setName(p_name: String?) {
        internal_name(p_name, true)
    }

    private fun internal_name(newValue: String?, fireEvents: Boolean = true) {
        // The read-only check comes before the equality check, so even setting the current value
        // again on a read-only element throws.
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getName()) {
            // The old path and key are captured before the caches are cleared and the value
            // changes. After that point, path() and internalGetKey() yield the new ones.
            val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null

            val previousParent = eContainer()
            // The parent and reference name are read before the change. The parent receives oldId
            // with RENEW_INDEX, the same message this class handles for superTypes by moving an
            // entry from the old key to the element's current key.
            val previousRefNameInParent = getRefInParent()

            val oldValue = nameValue
            nameValue = newValue

            // With fireEvents false, which reflexiveMutator may pass, both events are skipped, but
            // the parent re-index and the cache visit still run.
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, getName(), oldValue))
            }

            if (previousParent != null) {
                // getRefInParent is assumed non-null whenever a parent exists, and the !! throws
                // otherwise. Example: with version "1.0", renaming "ws" to "ws2" sends oldId
                // "ws/1.0", while internalGetKey now returns "ws2/1.0".
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }

            if (fireEvents) {
                // The second event carries the old path as its source and the new path() as its
                // value, so listeners see both sides of the move.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null))
            }

            // Runs last, once the new value and key are in place: it covers this element and,
            // recursively, its contained references, with non-contained ones excluded.
            visit(cleanCacheVisitor, true, true, false)
        }
    }


    private var versionValue: String? = Constants.STRING_DEFAULTVAL

    override fun getVersion(): String? {
        return versionValue
    }

    override fun setVersion(p_version: String?) {
        internal_version(p_version, true)
    }

    /**
     * Follows the same sequence as internal_name, because version is the other half of the key.
     * Example: changing "1.0" to "1.1" on name "ws" re-indexes the element from "ws/1.0" to
     * "ws/1.1".
     */
    private fun internal_version(newValue: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getVersion()) {
            val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null

            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()

            val oldValue = versionValue
            versionValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_version, getVersion(), oldValue))
            }

            if (previousParent != null) {
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_version, path(), null))
            }

            visit(cleanCacheVisitor, true, true, false)
        }
    }


    private var factoryBeanValue: String? = Constants.STRING_DEFAULTVAL

    override fun getFactoryBean(): String? {
        return factoryBeanValue
    }

    override fun setFactoryBean(p_factoryBean: String?) {
        internal_factoryBean(p_factoryBean, true)
    }

    /**
     * factoryBean is not part of the key, so only a SET event fires, and the caches, parent index
     * and path are left untouched.
     */
    private fun internal_factoryBean(newValue: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getFactoryBean()) {
            // This attribute does not affect the path, so oldPath is simply the current path, used
            // as the event's source.
            val oldPath = path()


            val oldValue = factoryBeanValue
            factoryBeanValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_factoryBean, getFactoryBean(), oldValue))
            }
        }
    }


    private var beanValue: String? = Constants.STRING_DEFAULTVAL

    override fun getBean(): String? {
        return beanValue
    }

    override fun setBean(p_bean: String?) {
        internal_bean(p_bean, true)
    }

    private fun internal_bean(newValue: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getBean()) {
            val oldPath = path()


            val oldValue = beanValue
            beanValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_bean, getBean(), oldValue))
            }
        }
    }


    private var abstractValue: Boolean? = Constants.BOOLEAN_DEFAULTVAL

    override fun getAbstract(): Boolean? {
        return abstractValue
    }

    override fun setAbstract(p_abstract: Boolean?) {
        internal_abstract(p_abstract, true)
    }

    /**
     * != on Boolean? compares by equals, so going from null to false counts as a change and fires
     * an event.
     */
    private fun internal_abstract(newValue: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getAbstract()) {
            val oldPath = path()


            val oldValue = abstractValue
            abstractValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_abstract, getAbstract(), oldValue))
            }
        }
    }


    private var lowerBindingsValue: Int? = Constants.INT_DEFAULTVAL

    override fun getLowerBindings(): Int? {
        return lowerBindingsValue
    }

    override fun setLowerBindings(p_lowerBindings: Int?) {
        internal_lowerBindings(p_lowerBindings, true)
    }

    /**
     * Int? is compared by value, so equal numbers are skipped, while null and 0 are distinct and
     * switching between them fires SET.
     */
    private fun internal_lowerBindings(newValue: Int?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getLowerBindings()) {
            val oldPath = path()


            val oldValue = lowerBindingsValue
            lowerBindingsValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_lowerBindings, getLowerBindings(), oldValue))
            }
        }
    }

    private var upperBindingsValue: Int? = Constants.INT_DEFAULTVAL

    override fun getUpperBindings(): Int? {
        return upperBindingsValue
    }

    override fun setUpperBindings(p_upperBindings: Int?) {
        internal_upperBindings(p_upperBindings, true)
    }

    /**
     * No check ties lower and upper values together; any Int or null is stored as given, and the
     * same holds for the fragment bounds.
     */
    private fun internal_upperBindings(newValue: Int?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getUpperBindings()) {
            val oldPath = path()


            val oldValue = upperBindingsValue
            upperBindingsValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_upperBindings, getUpperBindings(), oldValue))
            }
        }
    }


    private var lowerFragmentsValue: Int? = Constants.INT_DEFAULTVAL

    override fun getLowerFragments(): Int? {
        return lowerFragmentsValue
    }

    override fun setLowerFragments(p_lowerFragments: Int?) {
        internal_lowerFragments(p_lowerFragments, true)
    }

    private fun internal_lowerFragments(newValue: Int?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getLowerFragments()) {
            val oldPath = path()


            val oldValue = lowerFragmentsValue
            lowerFragmentsValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_lowerFragments, getLowerFragments(), oldValue))
            }
        }
    }

    private var upperFragmentsValue: Int? = Constants.INT_DEFAULTVAL

    override fun getUpperFragments(): Int? {
        return upperFragmentsValue
    }

    override fun setUpperFragments(p_upperFragments: Int?) {
        internal_upperFragments(p_upperFragments, true)
    }

    private fun internal_upperFragments(newValue: Int?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        if (newValue != getUpperFragments()) {
            val oldPath = path()


            val oldValue = upperFragmentsValue
            upperFragmentsValue = newValue

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_upperFragments, getUpperFragments(), oldValue))
            }
        }
    }


    private var dictionaryTypeValue: DictionaryType? = null

    override fun getDictionaryType(): DictionaryType? {
        return dictionaryTypeValue
    }

    /**
     * The read-only check lives here and not in internal_dictionaryType, so calls arriving through
     * reflexiveMutator skip it.
     */
    override fun setDictionaryType(dictionaryTypeP: DictionaryType?) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        internal_dictionaryType(dictionaryTypeP, true, true)
    }

    /**
     * dictionaryType is a containment. The previous value is detached from this container before
     * the new one is attached under ref_dictionaryType, so an element is never left with two
     * containers. The attached element gets a remove command, so its delete() clears this
     * reference.
     */
    fun internal_dictionaryType(dictionaryTypeP: DictionaryType?, setOpposite: Boolean, fireEvents: Boolean) {
        // != uses equals, so setting the current child again changes nothing and fires no event.
        if (dictionaryTypeValue != dictionaryTypeP) {

            val previous = dictionaryTypeValue
            if (previous != null) {
                (previous as KMFContainerImpl).setEContainer(null, null, null)
            }
            if (dictionaryTypeP != null) {
                (dictionaryTypeP as KMFContainerImpl).setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_dictionaryType, dictionaryTypeP), Constants.ref_dictionaryType)
            }

            val oldValue = dictionaryTypeValue
            dictionaryTypeValue = dictionaryTypeP

            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_dictionaryType, dictionaryTypeP, oldValue))
            }

        }
    }


    private var deployUnitValue: DeployUnit? = null

    override fun getDeployUnit(): DeployUnit? {
        return deployUnitValue
    }

    override fun setDeployUnit(deployUnitP: DeployUnit?) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        internal_deployUnit(deployUnitP, true, true)
    }

    /**
     * Plain reference: unlike dictionaryType, the target's container is left untouched and a
     * REFERENCE SET event fires. The read-only check happens only in setDeployUnit.
     */
    fun internal_deployUnit(deployUnitP: DeployUnit?, setOpposite: Boolean, fireEvents: Boolean) {
        if (deployUnitValue != deployUnitP) {

            val oldValue = deployUnitValue
            deployUnitValue = deployUnitP

            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_deployUnit, deployUnitP, oldValue))
            }

        }
    }


    /**
     * Super types are keyed by each element's internalGetKey. HashMap order is unspecified, so
     * getSuperTypes and visit do not keep insertion order.
     */
    private val _superTypes = HashMap<String, TypeDefinition>()

    /**
     * Returns the live map, not a copy. delete() clears it through this getter, which bypasses
     * events.
     */
    fun get_superTypes(): HashMap<String, TypeDefinition> {
        return _superTypes
    }

    override fun getSuperTypes(): List<TypeDefinition> {
        // toList makes a snapshot, so later map changes do not show in a list already returned.
        return _superTypes.values.toList()
    }

    override fun setSuperTypes(superTypesP: List<TypeDefinition>) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (superTypesP == null) {
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_superTypes(superTypesP, true, true)
    }


    /**
     * Replaces the whole map: oldValue is snapshotted, the map is cleared, then each element is
     * stored under its key. With duplicate keys, the last element wins. A null key throws after
     * the clear, leaving only the earlier elements, and an empty key is accepted here even though
     * doAddSuperTypes rejects it.
     */
    fun internal_superTypes(superTypesP: List<TypeDefinition>, setOpposite: Boolean, fireEvents: Boolean) {
        if (_superTypes.values != superTypesP) {

            val oldValue = getSuperTypes()
            _superTypes.clear()
            for (el in superTypesP) {
                val elKey = (el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
                _superTypes.put(elKey, el)
            }

            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, oldValue))
            }

        }
    }


    /**
     * A null or empty key is rejected. An existing key keeps its first element, so adding a second
     * type keyed "t/1" leaves the first one in place without error.
     */
    private fun doAddSuperTypes(superTypesP: TypeDefinition) {
        val key = (superTypesP as KMFContainerImpl).internalGetKey()
        if (key == null || key == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_superTypes.containsKey(key)) {
            _superTypes.put(key, superTypesP)
        }
    }

    override fun addSuperTypes(superTypesP: TypeDefinition) {
        internal_addSuperTypes(superTypesP, true, true)
    }

    override fun addAllSuperTypes(superTypesP: List<TypeDefinition>) {
        internal_addAllSuperTypes(superTypesP, true, true)
    }

    private fun internal_addSuperTypes(superTypesP: TypeDefinition, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        // The ADD event below fires even when doAddSuperTypes skipped a duplicate key.
        doAddSuperTypes(superTypesP)

        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
        }
    }


    private fun internal_addAllSuperTypes(superTypesP: List<TypeDefinition>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Elements are added one at a time, so a bad key throws after earlier ones are already
        // stored, and then no ADD_ALL event fires. An empty list still fires ADD_ALL.
        if (setOpposite) {
            for (el in superTypesP) {
                doAddSuperTypes(el)
            }
        } else {
            for (el in superTypesP) {
                doAddSuperTypes(el)
            }
        }

        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
        }
    }


    override fun removeSuperTypes(superTypesP: TypeDefinition) {
        internal_removeSuperTypes(superTypesP, true, true)
    }

    override fun removeAllSuperTypes() {
        internal_removeAllSuperTypes(true, true)
    }


    /**
     * Removal is by key, not identity: any TypeDefinition whose key matches removes the stored
     * entry. No event fires when the key is absent.
     */
    private fun internal_removeSuperTypes(superTypesP: TypeDefinition, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val containsKey: Boolean
        if (_superTypes.size != 0) {
            containsKey = _superTypes.containsKey((superTypesP as KMFContainerImpl).internalGetKey())
        } else {
            containsKey = false
        }
        if (containsKey) {
            _superTypes.remove((superTypesP as KMFContainerImpl).internalGetKey())


            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
            }

        }
    }


    private fun internal_removeAllSuperTypes(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // The snapshot lets the REMOVE_ALL event carry the removed elements. The event fires even
        // when the map was already empty.
        val temp_els = getSuperTypes()
        _superTypes.clear()

        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_superTypes, temp_els, null))
        }

    }


    /**
     * Generic mutation entry point chosen by reference name. Attribute branches ignore
     * mutationType and always set the value. Reference branches dispatch on mutationType, and an
     * unknown name or type throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_name -> {
                // as? turns a non-String value into null instead of throwing.
                internal_name(value as? String, fireEvents)
            }
            Constants.att_version -> {
                internal_version(value as? String, fireEvents)
            }
            Constants.att_factoryBean -> {
                internal_factoryBean(value as? String, fireEvents)
            }
            Constants.att_bean -> {
                internal_bean(value as? String, fireEvents)
            }
            Constants.att_abstract -> {
                // Parsed from toString: the result is true only for the text "true" in any letter
                // case, and null becomes "null" and so false.
                internal_abstract(value.toString().toBoolean(), fireEvents)
            }
            Constants.att_lowerBindings -> {
                // toString().toInt() accepts an Int or numeric text such as "5"; null or
                // non-numeric values throw NumberFormatException.
                internal_lowerBindings(value.toString().toInt(), fireEvents)
            }
            Constants.att_upperBindings -> {
                internal_upperBindings(value.toString().toInt(), fireEvents)
            }
            Constants.att_lowerFragments -> {
                internal_lowerFragments(value.toString().toInt(), fireEvents)
            }
            Constants.att_upperFragments -> {
                internal_upperFragments(value.toString().toInt(), fireEvents)
            }

            Constants.ref_deployUnit -> {
                when (mutationType) {
                    ActionType.SET -> {
                        internal_deployUnit(value as? DeployUnit, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_deployUnit(null, setOpposite, fireEvents)
                    }
                    ActionType.ADD -> {
                        internal_deployUnit(value as? DeployUnit, setOpposite, fireEvents)
                    }
                    // This is a single-valued reference, not held in a keyed collection, so
                    // re-indexing has nothing to do.
                    ActionType.RENEW_INDEX -> {
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            Constants.ref_dictionaryType -> {
                when (mutationType) {
                    ActionType.SET -> {
                        internal_dictionaryType(value as? DictionaryType, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_dictionaryType(null, setOpposite, fireEvents)
                    }
                    ActionType.ADD -> {
                        internal_dictionaryType(value as? DictionaryType, setOpposite, fireEvents)
                    }
                    ActionType.RENEW_INDEX -> {
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            Constants.ref_superTypes -> {
                when (mutationType) {
                    ActionType.ADD -> {
                        internal_addSuperTypes(value as TypeDefinition, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        internal_addAllSuperTypes(value as List<TypeDefinition>, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_removeSuperTypes(value as TypeDefinition, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllSuperTypes(setOpposite, fireEvents)
                    }
                    ActionType.RENEW_INDEX -> {
                        // value is the element's old key. Example: an entry stored under "a/1"
                        // whose element now reports "a/2" is removed and put back under "a/2". A
                        // missing old key is ignored, and a null new key throws.
                        if (_superTypes.size != 0 && _superTypes.containsKey(value)) {
                            val obj = _superTypes.get(value)!!
                            val objNewKey = (obj as KMFContainerImpl).internalGetKey()
                                    ?: throw Exception("Key newed to null " + obj)
                            _superTypes.remove(value)
                            _superTypes.put(objNewKey, obj)
                        }
                    }
                    else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                }
            }
            else -> throw Exception("Can reflexively $mutationType for $refName on $this")
        }
    }


    override fun internalGetKey(): String? {
        // The key is built as name + "/" + version and cached until a name or version change
        // clears key_cache. Example: name "ws" and version "1.0" give "ws/1.0". A null part is
        // concatenated as the text "null", so the computed key is never null.
        if (key_cache != null) {
            return key_cache
        }
        key_cache = getName() + "/" + getVersion()
        return key_cache

    }


    override fun findSuperTypesByID(key: String): TypeDefinition? {
        // Exact lookup by the key form produced by internalGetKey, such as "ws/1.0".
        return _superTypes.get(key)
    }

    override fun findByID(relationName: String, idP: String): KMFContainer? {
        // Single references match only when their own key equals idP, superTypes use the map, and
        // any other relation name gives null.
        when (relationName) {
            Constants.ref_deployUnit -> {
                val objFound = getDeployUnit()
                return if ((objFound != null) && ((objFound as KMFContainerImpl).internalGetKey() == idP)) objFound else null
            }
            Constants.ref_dictionaryType -> {
                val objFound = getDictionaryType()
                return if ((objFound != null) && ((objFound as KMFContainerImpl).internalGetKey() == idP)) objFound else null
            }
            Constants.ref_superTypes -> {
                return findSuperTypesByID(idP)
            }
            else -> {
                return null
            }
        }
    }

    override fun selectByQuery(query: String): List<Any> {
        var firstSepIndex: Int
        var queryID: String
        var subResult: MutableCollection<Any>?
        var tempObj: Any?
        var subquery: String
        var extraReadChar: Int
        val collected = ArrayList<Any>()
        try {
            // The query has the form "rel[id]rest". Example "rel[id]/rest": '[' is at 3,
            // relationName is "rel", queryID is "id", and subquery starts at 3+2+2=7, giving
            // "/rest".
            firstSepIndex = query.indexOf('[')
            queryID = ""
            extraReadChar = 2
            val relationName = query.substring(0, query.indexOf('['))
            // Braced form, with '{' right after '['. Example "rel[{id}]/rest": queryID is "id",
            // extraReadChar becomes 4 to count "[{}]", and subquery starts at 3+2+4=9, giving
            // "/rest".
            if (query.indexOf('{') == firstSepIndex + 1) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar = extraReadChar + 2
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            subquery = query.substring(relationName.length + queryID.length + extraReadChar, query.length)
            // Only the text after the first '/' is kept, so "/rest" becomes "rest". A query ending
            // at ']' leaves "", which means no further descent.
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }

            when (relationName) {
                Constants.ref_deployUnit -> {
                    // The single value is wrapped in a one-element set, null included, and
                    // filtered by queryID. A non-empty subquery is applied to each match.
                    val set = java.util.Collections.singleton(getDeployUnit());
                    val subResult = DorbevioResolverCacheInternal.filter(queryID, set)
                    collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                    return collected
                }
                Constants.ref_dictionaryType -> {
                    val set = java.util.Collections.singleton(getDictionaryType());
                    val subResult = DorbevioResolverCacheInternal.filter(queryID, set)
                    collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                    return collected
                }
                Constants.ref_superTypes -> {
                    subResult = null
                    // An exact key match is tried first. DorbevioResolverCacheInternal.filter over
                    // all super types is used only when no element has that key.
                    tempObj = findSuperTypesByID(queryID)
                    if (tempObj != null) {
                        subResult = ArrayList<Any>()
                        subResult.add(tempObj)
                    }
                    if (subResult == null) {
                        // Reached only when no super type has queryID as its exact key.
                        subResult = DorbevioResolverCacheInternal.filter(queryID, _superTypes.values) as MutableCollection<Any>
                    }
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as TypeDefinition).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                    return collected
                }
                // Contained children here are only dictionaryType, and they are searched only when
                // it is set.
                Constants.KMFQL_CONTAINED -> {
                    val subResult = ArrayList<Any>()
                    if (getDictionaryType() != null) {
                        val set = java.util.Collections.singleton(getDictionaryType());
                        val collection = DorbevioResolverCacheInternal.filter(queryID, set)
                        subResult.addAll(collection)
                    }
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                    return collected
                }
                else -> {
                    return collected
                }
            }
        } catch(e: Exception) {
            // Any exception, such as substring(0, -1) on a query without '[', returns whatever was
            // collected so far, usually an empty list.
            return collected
        }

    }


    /**
     * beginVisitElem and endVisitElem always bracket the visit. The dictionaryType containment is
     * visited only when containedReference is set. deployUnit and then superTypes are visited only
     * when nonContainedReference is set. The recursive flag and both reference flags are passed on
     * for each child.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)


        if (containedReference) {
            visitor.beginVisitRef(Constants.ref_dictionaryType, Constants.org_dorbevio_DictionaryType)

            internal_visit(visitor, getDictionaryType(), recursive, containedReference, nonContainedReference, Constants.ref_dictionaryType)

            visitor.endVisitRef(Constants.ref_dictionaryType)

        }

        if (nonContainedReference) {
            visitor.beginVisitRef(Constants.ref_deployUnit, Constants.org_dorbevio_DeployUnit)

            internal_visit(visitor, getDeployUnit(), recursive, containedReference, nonContainedReference, Constants.ref_deployUnit)

            visitor.endVisitRef(Constants.ref_deployUnit)

            visitor.beginVisitRef(Constants.ref_superTypes, Constants.org_dorbevio_TypeDefinition)
            // Keys are iterated and each is looked up, so the visit order follows the HashMap.
            for (key in _superTypes.keys) {
                internal_visit(visitor, _superTypes.get(key), recursive, containedReference, nonContainedReference, Constants.ref_superTypes)
            }
            visitor.endVisitRef(Constants.ref_superTypes)


        }


        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        // Reports all nine attributes, nulls included, in a fixed order that differs from
        // declaration order.
        visitor.visit(getUpperFragments(), Constants.att_upperFragments, this)
        visitor.visit(getAbstract(), Constants.att_abstract, this)
        visitor.visit(getUpperBindings(), Constants.att_upperBindings, this)
        visitor.visit(getLowerBindings(), Constants.att_lowerBindings, this)
        visitor.visit(getBean(), Constants.att_bean, this)
        visitor.visit(getLowerFragments(), Constants.att_lowerFragments, this)
        visitor.visit(getName(), Constants.att_name, this)
        visitor.visit(getFactoryBean(), Constants.att_factoryBean, this)
        visitor.visit(getVersion(), Constants.att_version, this)
    }


    override fun metaClassName(): String {
        return Constants.org_dorbevio_ChannelType
    }

    override fun eContainer(): KMFContainer? {
        // This and the following overrides forward to KMFContainerImpl's default implementation.
        // The qualified super names which supertype's member is meant.
        return super<KMFContainerImpl>.eContainer()
    }

    override fun setRecursiveReadOnly() {
        super<KMFContainerImpl>.setRecursiveReadOnly()
    }

    override fun setInternalReadOnly() {
        super<KMFContainerImpl>.setInternalReadOnly()
    }

    override fun setInternalRecursiveReadOnly() {
        super<KMFContainerImpl>.setInternalRecursiveReadOnly()
    }

    override fun getRefInParent(): String? {
        return super<KMFContainerImpl>.getRefInParent()
    }

    override fun isReadOnly(): Boolean {
        return super<KMFContainerImpl>.isReadOnly()
    }

    override fun isRecursiveReadOnly(): Boolean {
        return super<KMFContainerImpl>.isRecursiveReadOnly()
    }

    override fun setEContainer(container: KMFContainer?, command: RemoveFromContainerCommand?, containmentRefName: String?) {
        // internal_dictionaryType calls this on the child to attach it under ref_dictionaryType or
        // to detach it with nulls.
        super<KMFContainerImpl>.setEContainer(container, command, containmentRefName)
    }

    override fun fireModelEvent(event: ModelEvent) {
        super<KMFContainerImpl>.fireModelEvent(event)
    }

    override fun addModelElementListener(listener: ModelElementListener) {
        super<KMFContainerImpl>.addModelElementListener(listener)
    }

    override fun removeModelElementListener(listener: ModelElementListener) {
        super<KMFContainerImpl>.removeModelElementListener(listener)
    }

    override fun removeAllModelElementListeners() {
        super<KMFContainerImpl>.removeAllModelElementListeners()
    }

    override fun fireModelEventOnTree(event: ModelEvent) {
        super<KMFContainerImpl>.fireModelEventOnTree(event)
    }

    override fun addModelTreeListener(listener: ModelElementListener) {
        super<KMFContainerImpl>.addModelTreeListener(listener)
    }

    override fun removeModelTreeListener(listener: ModelElementListener) {
        super<KMFContainerImpl>.removeModelTreeListener(listener)
    }

    override fun removeAllModelTreeListeners() {
        super<KMFContainerImpl>.removeAllModelTreeListeners()
    }

    override fun internal_visit(visitor: ModelVisitor, container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        super<KMFContainerImpl>.internal_visit(visitor, container, recursive, containedReference, nonContainedReference, refName)
    }

    override fun path(): String? {
        return super<KMFContainerImpl>.path()
    }

    override fun modelEquals(container: KMFContainer): Boolean {
        return super<KMFContainerImpl>.modelEquals(container)
    }

    override fun deepModelEquals(container: KMFContainer): Boolean {
        return super<KMFContainerImpl>.deepModelEquals(container)
    }

    override fun findByPath(path: String, type: Class<*>): Any? {
        return super<KMFContainerImpl>.findByPath(path, type)
    }

    override fun findByPath(path: String): KMFContainer? {
        return super<KMFContainerImpl>.findByPath(path)
    }

    override fun createTraces(container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, fireEvents: Boolean): List<Any?> {
        return super<KMFContainerImpl>.createTraces(container, recursive, containedReference, nonContainedReference, fireEvents)
    }

    override fun toTraces(recursive: Boolean, containedReference: Boolean): List<Any?> {
        return super<KMFContainerImpl>.toTraces(recursive, containedReference)
    }

}
