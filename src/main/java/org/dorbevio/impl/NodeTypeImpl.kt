/*
 * NodeTypeImpl is a model element with five attributes (name, version, factoryBean, bean,
 * abstract), one contained dictionaryType, one plain deployUnit reference and a superTypes
 * collection keyed by each element's key. Each setter follows the same steps: reject the change
 * when the element is read-only, do nothing when the value is unchanged, store the value, then
 * fire a ModelEvent. Name and version make up the key "name/version". Changing either one clears
 * the path and key caches, asks the parent to re-index this element through reflexiveMutator
 * RENEW_INDEX, and clears caches through the contained subtree. reflexiveMutator routes generic
 * mutations to the same internal_ methods. findByID, selectByQuery and visit read the same backing
 * fields.
 */
package org.dorbevio.impl

import org.dorbevio.DeployUnit
import org.dorbevio.DictionaryType
import org.dorbevio.NodeType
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

class NodeTypeImpl : KMFContainerImpl, NodeType {

    override var internal_eContainer: KMFContainer? = null

    override var internal_containmentRefName: String? = null

    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem: Boolean = false

    override var internal_recursive_readOnlyElem: Boolean = false

    override var internal_modelElementListeners: List<ModelElementListener>? = null

    override var internal_modelTreeListeners: List<ModelElementListener>? = null

    /**
     * Cache for path(); internal_name and internal_version reset it whenever the key changes.
     */
    override var path_cache: String? = null
    /**
     * Filled lazily by internalGetKey. It has to be reset before the key is read again after name
     * or version changes, or the old key keeps being returned.
     */
    override var key_cache: String? = null

    /**
     * Runs the removal command that the container passed in through setEContainer, if there is
     * one. It then clears both single references through their public setters, so the read-only
     * check and the SET events apply. The supertype map is cleared directly, so no REMOVE_ALL
     * event is fired for it.
     */
    override fun delete() {
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }
        deployUnit = null
        dictionaryType = null
        _superTypes.clear()
    }

    override var name: String?
        get() = _name
        set(value) {
            internal_name(value, true)
        }

    /**
     * The old path and old key are captured before the caches are cleared, because the parent's
     * index still holds this element under the old key. For example, with name "a" and version "1"
     * the key is "a/1". Renaming to "b" passes "a/1" to the parent's RENEW_INDEX, which then finds
     * that entry and re-files it under the new key "b/1".
     */
    private fun internal_name(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Assigning the current value fires no events and does no re-indexing.
        if (value != name) {
             val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
             val previousRefNameInParent = getRefInParent()

            val kmf_previousVal = _name
            _name = value
            if (fireEvents) {
                // The SET event carries the old path, because the path may embed the old key.
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal))
            }
            // the name is part of the key, so the parent has to re-index this element
            if (previousParent != null) {
                // Re-indexing happens after _name is updated, so that the parent reads the new key
                // from this element. The reference name is asserted non-null whenever there is a
                // parent.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                // The second event reports the move from the old path to the freshly computed
                // path.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.path(), null))
            }
            // Clears cached data on this element and recursively down its contained references
            // only. Non-contained references are not visited.
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    private var _name: String? = Constants.STRING_DEFAULTVAL
    override var version: String?
        get() = _version
        set(value) {
            internal_version(value, true)
        }

    /**
     * Same steps as internal_name, because version is the second half of the key "name/version".
     * Changing version "1" to "2" on name "a" moves the parent's index entry from "a/1" to "a/2".
     */
    private fun internal_version(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (value != version) {
             val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
             val previousRefNameInParent = getRefInParent()

            val kmf_previousVal = _version
            _version = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_version, version, kmf_previousVal))
            }
            if (previousParent != null) {
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_version, this.path(), null))
            }
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    private var _version: String? = Constants.STRING_DEFAULTVAL
    override var factoryBean: String?
        get() = _factoryBean
        set(value) {
            internal_factoryBean(value, true)
        }

    /**
     * factoryBean is not part of the key, so there is no cache reset and no parent re-index, only
     * the read-only check and one SET event.
     */
    private fun internal_factoryBean(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (value != factoryBean) {
             val oldPath = path()
            val kmf_previousVal = _factoryBean
            _factoryBean = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_factoryBean, factoryBean, kmf_previousVal))
            }
        }
    }

    private var _factoryBean: String? = Constants.STRING_DEFAULTVAL
    override var bean: String?
        get() = _bean
        set(value) {
            internal_bean(value, true)
        }

    /**
     * Same as factoryBean: a plain attribute that changes neither the key nor the path.
     */
    private fun internal_bean(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (value != bean) {
             val oldPath = path()
            val kmf_previousVal = _bean
            _bean = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_bean, bean, kmf_previousVal))
            }
        }
    }

    private var _bean: String? = Constants.STRING_DEFAULTVAL
    override var abstract: Boolean?
        get() = _abstract
        set(value) {
            internal_abstract(value, true)
        }

    /**
     * Nullable Boolean, compared with != so that null, true and false count as three distinct
     * values.
     */
    private fun internal_abstract(value: Boolean?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (value != abstract) {
             val oldPath = path()
            val kmf_previousVal = _abstract
            _abstract = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_abstract, abstract, kmf_previousVal))
            }
        }
    }

    private var _abstract: Boolean? = Constants.BOOLEAN_DEFAULTVAL

    override var dictionaryType: DictionaryType?
        get() = _dictionaryType
        set(dictionaryTypeP) {
            // The read-only check lives in the setter. Calls made straight to
            // internal_dictionaryType, including those from reflexiveMutator, skip it.
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            internal_dictionaryType(dictionaryTypeP, true, true)
        }

    /**
     * dictionaryType is a containment. The old child is detached by clearing its container, and
     * the new child is given this element as container, together with a command that removes it
     * under ref_dictionaryType. The detach happens before the attach, so a replaced child is never
     * left pointing at this element.
     */
    public fun internal_dictionaryType(dictionaryTypeP: DictionaryType?, setOpposite: Boolean, fireEvents: Boolean) {
        if (_dictionaryType != dictionaryTypeP) {
            val old = _dictionaryType
            if (old != null) {
                (old as KMFContainerImpl).setEContainer(null, null, null)
            }
            if (dictionaryTypeP != null) {
                (dictionaryTypeP as KMFContainerImpl).setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_dictionaryType, dictionaryTypeP), Constants.ref_dictionaryType)
            }
            val kmf_previousVal = _dictionaryType
            _dictionaryType = dictionaryTypeP
            if (fireEvents) {
                // path() here is this element's path, which this change does not affect.
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_dictionaryType, dictionaryTypeP, kmf_previousVal))
            }
        }
    }

    private var _dictionaryType: DictionaryType? = null

    override var deployUnit: DeployUnit?
        get() = _deployUnit
        set(deployUnitP) {
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            internal_deployUnit(deployUnitP, true, true)
        }

    /**
     * deployUnit is a non-contained reference, so unlike dictionaryType it never touches the
     * target's container.
     */
    public fun internal_deployUnit(deployUnitP: DeployUnit?, setOpposite: Boolean, fireEvents: Boolean) {
        if (_deployUnit != deployUnitP) {
            val kmf_previousVal = _deployUnit
            _deployUnit = deployUnitP
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_deployUnit, deployUnitP, kmf_previousVal))
            }
        }
    }

    private var _deployUnit: DeployUnit? = null

    /**
     * Returns a fresh list built from the map values, so changes to the returned list do not reach
     * the element. Order follows HashMap iteration, not insertion order.
     */
    override var superTypes: List<TypeDefinition>
        get() = _superTypes.values.toList()
        set(superTypesP) {
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            if (superTypesP == null) {
                throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
            }
            internal_superTypes(superTypesP, true, true)
        }

    /**
     * Replaces the whole collection. The previous list is captured before clear() so the SET event
     * can report it. Elements are keyed by internalGetKey, so if two elements share a key, the
     * later one in the list replaces the earlier one.
     */
    public fun internal_superTypes(superTypesP: List<TypeDefinition>, setOpposite: Boolean, fireEvents: Boolean) {
        if (_superTypes.values != superTypesP) {
            val kmf_previousVal = superTypes
            _superTypes.clear()
            for (el in superTypesP) {
                val elKey = (el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
                _superTypes.put(elKey, el)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, kmf_previousVal))
            }
        }
    }

    /**
     * Rejects a null or empty key. When the key is already present, the existing entry is kept and
     * the new element is ignored.
     */
    private fun doAddSuperTypes(superTypesP: TypeDefinition) {
        val _key_ = (superTypesP as KMFContainerImpl).internalGetKey()
        if (_key_ == null || _key_ == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_superTypes.containsKey(_key_)) {
            _superTypes.put(_key_, superTypesP)
        }
    }

    /**
     * Map from each supertype's internalGetKey to the element. If a supertype's key changes, its
     * entry stays under the old key until a RENEW_INDEX mutation moves it.
     */
    val _superTypes: HashMap<String, TypeDefinition> = HashMap()

    public override fun addSuperTypes(superTypesP: TypeDefinition) {
        internal_addSuperTypes(superTypesP, true, true)
    }

    public override fun addAllSuperTypes(superTypesP: List<TypeDefinition>) {
        internal_addAllSuperTypes(superTypesP, true, true)
    }

    private fun internal_addSuperTypes(superTypesP: TypeDefinition, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // The ADD event is fired even when doAddSuperTypes skipped the element as a duplicate key.
        doAddSuperTypes(superTypesP)
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
        }
    }

    /**
     * Adds elements one by one with the same duplicate rule as a single add, then fires one
     * ADD_ALL event for the whole list. An element with an empty key throws midway, leaving the
     * elements before it added.
     */
    private fun internal_addAllSuperTypes(superTypesP: List<TypeDefinition>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            for (el in superTypesP) {
                this.doAddSuperTypes(el)
            }
        } else {
            for (el in superTypesP) {
                this.doAddSuperTypes(el)
            }
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
        }
    }

    public override fun removeSuperTypes(superTypesP: TypeDefinition) {
        internal_removeSuperTypes(superTypesP, true, true)
    }

    public override fun removeAllSuperTypes() {
        internal_removeAllSuperTypes(true, true)
    }

    /**
     * Membership is tested by key, not identity, so any element reporting the same key removes the
     * stored entry. A REMOVE event is fired only when something was actually removed.
     */
    private fun internal_removeSuperTypes(superTypesP: TypeDefinition, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val containsKey = if (_superTypes.size != 0) {
            _superTypes.containsKey((superTypesP as KMFContainerImpl).internalGetKey())
        } else {
            false
        }
        if (containsKey) {
            _superTypes.remove((superTypesP as KMFContainerImpl).internalGetKey())
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_superTypes, superTypesP, null))
            }
        }
    }

    private fun internal_removeAllSuperTypes(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // A snapshot is taken before clearing so the REMOVE_ALL event can carry the removed
        // elements.
        val temp_els = superTypes
        _superTypes.clear()
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_superTypes, temp_els, null))
        }
    }

    /**
     * Generic mutation entry point, selected by reference name. The parent side of a re-index
     * arrives here, as does any caller replaying changes by name. Attribute cases ignore
     * mutationType and always set the value. Calls for the two single references bypass the
     * setters' read-only checks.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            // as? turns a value that is not a String into null, so such a value clears the
            // attribute instead of failing.
            Constants.att_name -> internal_name(value as? String, fireEvents)
            Constants.att_version -> internal_version(value as? String, fireEvents)
            Constants.att_factoryBean -> internal_factoryBean(value as? String, fireEvents)
            Constants.att_bean -> internal_bean(value as? String, fireEvents)
            // A null value becomes "null", which parses to false. The parse is case-insensitive,
            // so "TRUE" gives true.
            Constants.att_abstract -> internal_abstract(value.toString().toBoolean(), fireEvents)
            Constants.ref_deployUnit -> when (mutationType) {
                ActionType.ADD -> internal_deployUnit(value as? DeployUnit, setOpposite, fireEvents)
                ActionType.SET -> internal_deployUnit(value as? DeployUnit, setOpposite, fireEvents)
                ActionType.REMOVE -> internal_deployUnit(null, setOpposite, fireEvents)
                // Single references are not indexed by key, so a key change in the target needs no
                // work here.
                ActionType.RENEW_INDEX -> {
                }
                else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
            Constants.ref_dictionaryType -> when (mutationType) {
                ActionType.ADD -> internal_dictionaryType(value as? DictionaryType, setOpposite, fireEvents)
                ActionType.SET -> internal_dictionaryType(value as? DictionaryType, setOpposite, fireEvents)
                ActionType.REMOVE -> internal_dictionaryType(null, setOpposite, fireEvents)
                ActionType.RENEW_INDEX -> {
                }
                else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
            Constants.ref_superTypes -> when (mutationType) {
                ActionType.ADD -> internal_addSuperTypes(value as TypeDefinition, setOpposite, fireEvents)
                ActionType.ADD_ALL -> internal_addAllSuperTypes(value as List<TypeDefinition>, setOpposite, fireEvents)
                ActionType.REMOVE -> internal_removeSuperTypes(value as TypeDefinition, setOpposite, fireEvents)
                ActionType.REMOVE_ALL -> internal_removeAllSuperTypes(setOpposite, fireEvents)
                ActionType.RENEW_INDEX -> {
                    // Here value is the old key of a supertype whose key has changed. For example,
                    // an entry stored under "x" whose element now reports "y" is removed and put
                    // back under "y". An unknown old key is ignored.
                    if (_superTypes.size != 0 && _superTypes.containsKey(value)) {
                        val obj = _superTypes[value]
                        val objNewKey = (obj as KMFContainerImpl).internalGetKey()
                        if (objNewKey == null) {
                            throw Exception("Key newed to null $obj")
                        }
                        _superTypes.remove(value)
                        _superTypes.put(objNewKey, obj)
                    }
                }
                else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
            else -> throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * Concatenates name and version with "/". For example, name "foo" and version "2" give
     * "foo/2". A null part is rendered as the text "null", so the result is never null. The result
     * stays cached until a name or version change clears key_cache.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = name + "/" + version
        return key_cache
    }

    /**
     * Exact key lookup only. It returns null when the key is absent.
     */
    public override fun findSuperTypesByID(key: String): TypeDefinition? {
        return _superTypes[key]
    }

    /**
     * A single reference matches only when its current key equals idP exactly. An unknown relation
     * name yields null.
     */
    public override fun findByID(relationName: String, idP: String): KMFContainer? {
        if (relationName == Constants.ref_deployUnit) {
            val objFound = deployUnit
            if (objFound != null && (objFound as KMFContainerImpl).internalGetKey() == idP) {
                return objFound
            } else {
                return null
            }
        }
        if (relationName == Constants.ref_dictionaryType) {
            val objFound = dictionaryType
            if (objFound != null && (objFound as KMFContainerImpl).internalGetKey() == idP) {
                return objFound
            } else {
                return null
            }
        }
        if (relationName == Constants.ref_superTypes) {
            return findSuperTypesByID(idP)
        }
        return null
    }

    /**
     * Parses "relation[id]/rest" or "relation[{id}]/rest". For "superTypes[foo/1]/bar[x]":
     * relationName is "superTypes" and queryID is "foo/1", read up to the first "]". The substring
     * then starts at 10+5+2=17, giving "/bar[x]", and removing everything through the first "/"
     * leaves the subquery "bar[x]". Any exception thrown during parsing or lookup returns whatever
     * was collected so far.
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected = ArrayList<Any>()
        try {
            val firstSepIndex = query.indexOf('[')
            var queryID = ""
            var extraReadChar = 2
            val relationName = query.substring(0, query.indexOf('['))
            // The braced form adds two characters ("{" and "}") that the offset calculation must
            // skip. For example, "superTypes[{foo}]" skips 10+3+4=17 characters, leaving an empty
            // subquery.
            if (query.indexOf('{') == firstSepIndex + 1) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar += 2
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            var subquery = query.substring(relationName.length + queryID.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }
            var subResult: Collection<Any>?
            if (relationName == Constants.ref_deployUnit) {
                val set = java.util.Collections.singleton(this.deployUnit)
                subResult = DorbevioResolverCacheInternal.filter(queryID, set)
                // With a non-empty subquery, each match is queried further and the results are
                // flattened. Otherwise the matches themselves are returned.
                collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                return collected
            }
            if (relationName == Constants.ref_dictionaryType) {
                val set = java.util.Collections.singleton(this.dictionaryType)
                subResult = DorbevioResolverCacheInternal.filter(queryID, set)
                collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                return collected
            }
            if (relationName == Constants.ref_superTypes) {
                var tempObj: Any? = null
                subResult = null
                // An exact key match is tried first. Only when it fails is the id passed to
                // DorbevioResolverCacheInternal.filter over all supertypes.
                tempObj = this.findSuperTypesByID(queryID)
                if (tempObj != null) {
                    subResult = ArrayList<Any>()
                    subResult.add(tempObj)
                }
                if (subResult == null) {
                    subResult = DorbevioResolverCacheInternal.filter(queryID, this._superTypes.values)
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
            // dictionaryType is the only contained reference, so it alone answers the
            // contained-elements relation.
            if (relationName == Constants.KMFQL_CONTAINED) {
                subResult = ArrayList<Any>()
                if (this.dictionaryType != null) {
                    val set = java.util.Collections.singleton(this.dictionaryType)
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
            return collected
        } catch (e: Exception) {
            return collected
        }

    }

    /**
     * Contained references are visited first (dictionaryType), then non-contained ones
     * (deployUnit, then each supertype in HashMap key order). The flags choose which groups are
     * walked, and begin/end calls bracket every element and reference.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference:Boolean, nonContainedReference:Boolean) {
        visitor.beginVisitElem(this)
        if(containedReference){
            visitor.beginVisitRef(Constants.ref_dictionaryType,Constants.org_dorbevio_DictionaryType)
            internal_visit(visitor,this.dictionaryType,recursive,containedReference,nonContainedReference,Constants.ref_dictionaryType)
            visitor.endVisitRef(Constants.ref_dictionaryType)
        }
        if(nonContainedReference){
            visitor.beginVisitRef(Constants.ref_deployUnit,Constants.org_dorbevio_DeployUnit)
            internal_visit(visitor,this.deployUnit,recursive,containedReference,nonContainedReference,Constants.ref_deployUnit)
            visitor.endVisitRef(Constants.ref_deployUnit)
            visitor.beginVisitRef(Constants.ref_superTypes,Constants.org_dorbevio_TypeDefinition)
            for(key in _superTypes.keys){
                internal_visit(visitor,_superTypes[key],recursive,containedReference,nonContainedReference,Constants.ref_superTypes)
            }
            visitor.endVisitRef(Constants.ref_superTypes)
        }

        visitor.endVisitElem(this)
    }

    /**
     * Reports all five attributes in a fixed order that differs from declaration order; visitors
     * that depend on order see abstract first and version last.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(this.abstract,Constants.att_abstract,this)
        visitor.visit(this.bean,Constants.att_bean,this)
        visitor.visit(this.name,Constants.att_name,this)
        visitor.visit(this.factoryBean,Constants.att_factoryBean,this)
        visitor.visit(this.version,Constants.att_version,this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_NodeType
    }

    /**
     * This and the following overrides forward to KMFContainerImpl, naming it explicitly as the
     * implementation to use for each inherited member.
     */
    override fun eContainer(): KMFContainer? {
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

    /**
     * Used by every setter to address events. The result is cached in path_cache by the inherited
     * implementation only as far as that implementation does so.
     */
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

    /**
     * Trace building is left entirely to KMFContainerImpl, which reaches this element's data
     * through visit and visitAttributes as overridden above.
     */
    override fun createTraces(container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, fireEvents: Boolean): List<Any?> {
        return super<KMFContainerImpl>.createTraces(container, recursive, containedReference, nonContainedReference, fireEvents)
    }

    override fun toTraces(recursive: Boolean, containedReference: Boolean): List<Any?> {
        return super<KMFContainerImpl>.toTraces(recursive, containedReference)
    }

}
