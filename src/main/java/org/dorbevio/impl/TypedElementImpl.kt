/*
 * Implements a model element with a `name` attribute and a `genericTypes` reference, which is
 * stored as a HashMap from each referenced element's key to that element. The element's own key is
 * derived from `name` and cached in `key_cache`. Renaming clears that cache and `path_cache`, asks
 * the containing parent to re-index this element through `reflexiveMutator` with RENEW_INDEX, and
 * fires SET and RENEW_INDEX events. Every mutator first rejects read-only elements; public
 * mutators fire events, while `reflexiveMutator` dispatches by reference name and can suppress
 * them. `selectByQuery` parses one query segment, resolves it against `genericTypes` and recurses
 * into the rest.
 */
package org.dorbevio.impl

import org.dorbevio.TypedElement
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

class TypedElementImpl : KMFContainerImpl, TypedElement {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Runs the stored unset command when one is set, then empties the genericTypes map directly,
     * so no REMOVE_ALL event is fired for the clearing.
     */
    override fun delete() {
        internal_unsetCmd?.run()
        _genericTypes.clear()
    }

    /**
     * Starts at Constants.STRING_DEFAULTVAL rather than null, so a fresh element already has a key
     * derived from this value.
     */
    private var nameValue: String? = Constants.STRING_DEFAULTVAL
    override var name: String?
        get() {
            return this.nameValue
        }
        set(iP) {
            internal_name(iP, true)
        }

    /**
     * The read-only check happens before the equality test, so even assigning the current name
     * throws on a read-only element. An unchanged name does nothing further: no cache reset and no
     * events.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != this.name) {
            // compute oldpath for notification
            val oldPath = this.path()
            val oldId = this.internalGetKey()
            // Both caches must be cleared before the parent re-indexes, because the parent reads
            // the new key through internalGetKey; a stale key_cache would put the entry back under
            // the old key.
            path_cache = null
            key_cache = null
            val previousParent = this.eContainer()
            val previousRefNameInParent = this.getRefInParent()
            val previousVal = this.nameValue
            this.nameValue = iP
            if (fireEvents) {
                this.fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, previousVal))
            }
            // update key if necessary
            if (previousParent != null) {
                // Tells the parent to move its map entry from oldId to the current key. For
                // example, a parent entry "A" -> this, renamed to "B", is re-put under "B". When a
                // parent exists, getRefInParent must be non-null, or the !! throws.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                this.fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.path(), null))
            }
            // clean cache
            this.visit(cleanCacheVisitor, true, true, false)
        }
    }

    /**
     * Keyed by each referenced element's internalGetKey(), so elements that share a key occupy a
     * single entry.
     */
    val _genericTypes: HashMap<String, TypedElement> = HashMap<String, TypedElement>()

    override var genericTypes: List<TypedElement>
        get() {
            // Returns a fresh list on each call, ordered by HashMap iteration rather than by
            // insertion.
            return _genericTypes.values.toList()
        }
        set(genericTypesP) {
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            if (genericTypesP == null) {
                throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
            }
            internal_genericTypes(genericTypesP, true, true)
        }

    /**
     * Replaces the whole collection. previousVal is taken before the clear so the SET event
     * carries the old list. A null key throws partway through, leaving only the elements put
     * before it.
     */
    fun internal_genericTypes(genericTypesP: List<TypedElement>, setOpposite: Boolean, fireEvents: Boolean) {
        if (this._genericTypes.values != genericTypesP) {
            val previousVal = this.genericTypes
            this._genericTypes.clear()
            for (el in genericTypesP) {
                val elKey = (el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                } else {
                    this._genericTypes.put(elKey, el)
                }
            }
            if (fireEvents) {
                this.fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_genericTypes, genericTypesP, previousVal))
            }
        }
    }

    /**
     * Rejects null or empty keys. An element whose key is already present is ignored, so the first
     * stored element wins; adding two elements both keyed "T" keeps only the first.
     */
    private fun doAddGenericTypes(genericTypesP: TypedElement) {
        val _key_ = (genericTypesP as KMFContainerImpl).internalGetKey()
        if ((_key_ == null) || (_key_ == "")) {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_genericTypes.containsKey(_key_)) {
            _genericTypes.put(_key_, genericTypesP)
        }
    }

    override fun addGenericTypes(genericTypesP: TypedElement) = internal_addGenericTypes(genericTypesP, true, true)

    override fun addAllGenericTypes(genericTypesP: List<TypedElement>) = internal_addAllGenericTypes(genericTypesP, true, true)

    /**
     * The ADD event fires after doAddGenericTypes even when the key was already present and
     * nothing was stored.
     */
    private fun internal_addGenericTypes(genericTypesP: TypedElement, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        this.doAddGenericTypes(genericTypesP)
        if (fireEvents) {
            this.fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_genericTypes, genericTypesP, null))
        }
    }

    /**
     * Elements are added one by one; if one throws for a missing key, earlier ones stay added and
     * no ADD_ALL event fires.
     */
    private fun internal_addAllGenericTypes(genericTypesP: List<TypedElement>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            for (el in genericTypesP) {
                doAddGenericTypes(el)
            }
        } else {
            for (el in genericTypesP) {
                doAddGenericTypes(el)
            }
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_genericTypes, genericTypesP, null))
        }
    }

    override fun removeGenericTypes(genericTypesP: TypedElement) = internal_removeGenericTypes(genericTypesP, true, true)

    override fun removeAllGenericTypes() = internal_removeAllGenericTypes(true, true)

    /**
     * Removal matches by key, not identity: any element whose key equals the argument's key
     * removes the stored entry. The REMOVE event carries the argument and fires only when the key
     * was present.
     */
    private fun internal_removeGenericTypes(genericTypesP: TypedElement, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val containsKey = if (_genericTypes.size != 0) {
            _genericTypes.containsKey((genericTypesP as KMFContainerImpl).internalGetKey())
        } else {
            false
        }
        if (containsKey) {
            _genericTypes.remove((genericTypesP as KMFContainerImpl).internalGetKey())
            if (fireEvents) {
                this.fireModelEvent(ModelEvent(
                        path(), ActionType.REMOVE,
                        ElementAttributeType.REFERENCE,
                        Constants.ref_genericTypes,
                        genericTypesP,
                        null
                ))
            }
        }
    }

    /**
     * The snapshot is taken before clearing so the REMOVE_ALL event carries the removed elements;
     * the event fires even when the map was already empty.
     */
    private fun internal_removeAllGenericTypes(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val temp_els = this.genericTypes
        this._genericTypes.clear()
        if (fireEvents) {
            this.fireModelEvent(ModelEvent(
                    path(), ActionType.REMOVE_ALL,
                    ElementAttributeType.REFERENCE,
                    Constants.ref_genericTypes,
                    temp_els,
                    null
            ))
        }
    }



    /**
     * Routes generic mutations by reference name. For the name attribute the mutation type is
     * ignored and a non-String value becomes a null name through the safe cast.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_name -> {
                this.internal_name(value as? String, fireEvents)
            }
            Constants.ref_genericTypes -> {
                when (mutationType) {
                    ActionType.ADD -> {
                        this.internal_addGenericTypes(value as TypedElement, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        this.internal_addAllGenericTypes(value as List<TypedElement>, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        this.internal_removeGenericTypes(value as TypedElement, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllGenericTypes(setOpposite, fireEvents)
                    }
                    // Reached when a referenced element is renamed and asks this element to
                    // re-index it; value is that element's old key. For example, with an entry "L"
                    // -> obj and obj renamed to "S", obj's key cache is already cleared,
                    // internalGetKey returns "S" and the entry is moved.
                    ActionType.RENEW_INDEX -> {
                          // all the TypedElement keys comes from one of their attribute or itself
                        // key already updated
                        // update the map to handle new key
                        if (_genericTypes.size != 0) {
                            if (_genericTypes.containsKey(value)) {
                                val obj = _genericTypes.get(value)
                                val objNewKey = (obj as KMFContainerImpl).internalGetKey() ?: throw Exception("Key newed to null " + obj)
                                _genericTypes.remove(value)
                                _genericTypes.put(objNewKey, obj)
                            }
                        }

                    }
                    else -> {
                        // Only the five listed mutation types are valid for genericTypes; any
                        // other type throws with its name appended.
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }
            else -> {
                throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
            }
        }
    }

    /**
     * The key is name.toString(), so a null name yields the string "null". The result stays cached
     * until internal_name clears key_cache.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = name.toString()
        return key_cache
    }

    override fun findGenericTypesByID(key: String): TypedElement? {
        return _genericTypes.get(key)
    }

    /**
     * Only the genericTypes relation is searchable; any other relation name returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        if (relationName == Constants.ref_genericTypes) return findGenericTypesByID(idP)
        return null
    }

    /**
     * Accepted segment forms include R[id], {id} and a bare id, where R is ref_genericTypes, each
     * optionally followed by /rest. For "R[abc]/x", '[' sits at R.length, so the start of the rest
     * is R.length+3+2 and the subquery is "x". For "abc/x" it is 0+3+0, and for "{abc}/x" it is
     * 0+3+2; both leave "x".
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected = ArrayList<Any>()
        try {
            val firstSepIndex: Int = query.indexOf('[')//index of first [
            var queryID = ""
            var extraReadChar = 2
            val relationName = Constants.ref_genericTypes
            var optionalDetected = false
            // A '[' anywhere other than directly after the relation name, including no '[' at all,
            // marks the bare form, whose text has no relation prefix or brackets to skip.
            if (firstSepIndex != relationName.length) {
                optionalDetected = true
                extraReadChar = extraReadChar - 2
            }
            if (query.indexOf('{') == 0) {//KEY DETECTED
                queryID = query.substring((query.indexOf('{') + 1), query.indexOf('}'))
                extraReadChar = extraReadChar + 2
            } else {//INDEX DETECTED OR NO INDEX
                if (optionalDetected) {//OPTIONAL DETECTED
                    if (query.indexOf('/') != -1) {
                        queryID = query.substring(0, query.indexOf('/'))
                    } else {
                        queryID = query.substring(0, query.length)
                    }
                } else {//SIMPLE INDEXED
                    queryID = query.substring((query.indexOf('[') + 1), query.indexOf(']'))
                }
            }
            //APPLY QUERY
            var subquery = query.substring((if (optionalDetected) {
                0
            } else {
                relationName.length
            }) + queryID.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }
            when (relationName) {
                Constants.ref_genericTypes -> {
                    var subResult: Collection<Any>?
                    val tempObj = findGenericTypesByID(queryID)
                    if (tempObj != null) {
                        subResult = ArrayList<Any>()
                        subResult.add(tempObj)
                    } else {
                        subResult = DorbevioResolverCacheInternal.filter(queryID, _genericTypes.values)
                    }
                    // A non-empty remainder is applied to every match and the results are merged;
                    // an empty remainder returns the matches themselves.
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as TypedElement).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                }

                Constants.KMFQL_CONTAINED -> {
                    //COMPUTE SUBOBJECTS OF RESULT TREE
                    val subResult = ArrayList<Any>()
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                }
            }
            return collected
        } catch (e: Exception) {
            return collected
        }
    }

    /**
     * genericTypes entries are passed to internal_visit only when non-contained references are
     * requested, each with the same flags and ref_genericTypes as the reference name.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            visitor.beginVisitRef(Constants.ref_genericTypes, Constants.org_dorbevio_TypedElement)
            for (KMFLoopEntryKey in _genericTypes.keys) {
                internal_visit(visitor, _genericTypes.get(KMFLoopEntryKey), recursive, containedReference, nonContainedReference, Constants.ref_genericTypes)
            }
            visitor.endVisitRef(Constants.ref_genericTypes)
        }
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        // Only the name attribute is reported to attribute visitors.
        visitor.visit(name, Constants.att_name, this)
    }

    override fun metaClassName(): String = Constants.org_dorbevio_TypedElement

}
