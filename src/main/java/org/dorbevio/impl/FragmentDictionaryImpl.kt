/*
 * A model element that owns a keyed collection of DictionaryValue children plus two string
 * attributes, name and a generated id. Children sit in a HashMap keyed by each child's
 * internalGetKey(), while this element's own key comes from its name and is cached in key_cache,
 * as its path is in path_cache. Each attribute setter checks read-only, captures the old path and
 * key, clears the caches, stores the value, fires SET, asks the parent to re-key this element
 * through reflexiveMutator(RENEW_INDEX) with the old key, fires RENEW_INDEX, then cleans caches
 * through the contained tree. reflexiveMutator routes generic mutations to the same internal
 * methods, and selectByQuery resolves path-like queries against the map.
 */
package org.dorbevio.impl

import org.dorbevio.DictionaryValue
import org.dorbevio.FragmentDictionary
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

class FragmentDictionaryImpl : KMFContainerImpl, FragmentDictionary {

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
     * Starts at Constants.STRING_DEFAULTVAL and is changed only through internal_generated_KMF_ID,
     * so that caches, events and the parent's index change together.
     */
    private var _generated_KMF_ID: String? = Constants.STRING_DEFAULTVAL;
    override fun getGenerated_KMF_ID(): String? {
        return _generated_KMF_ID
    }

    override fun setGenerated_KMF_ID(value: String?) {
        internal_generated_KMF_ID(value, true)
    }

    /**
     * With fireEvents false no events are fired, but the parent re-index and the cache cleaning
     * still run.
     */
    private fun internal_generated_KMF_ID(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (value != getGenerated_KMF_ID()) {
            // Read before the caches are cleared and the value replaced; afterwards path() and
            // internalGetKey() would be recomputed from the new state, and the parent could no
            // longer find this element under its old key.
            val oldPath = path();
            val oldId = internalGetKey();
            path_cache = null;
            key_cache = null;
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent();
            val kmf_previousVal = _generated_KMF_ID;
            _generated_KMF_ID = value;
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal))
            }
            if (previousParent != null) {
                // The parent receives the old key as the value; this class's own RENEW_INDEX
                // branch below shows how such a call moves a child's map entry to its new key.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                // This event uses the old path as its source and carries the freshly computed
                // path() as its new value.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null));
            }
            // Visits this element and, recursively, its contained values with cleanCacheVisitor,
            // skipping non-contained references.
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    private var _name: String? = Constants.STRING_DEFAULTVAL;
    override fun getName(): String? {
        return _name
    }

    override fun setName(value: String?) {
        internal_name(value, true)
    }

    /**
     * Follows the same sequence as internal_generated_KMF_ID, but here the key really changes
     * because internalGetKey() is built from the name, so the parent's re-index moves this element
     * to a new map key.
     */
    private fun internal_name(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (value != getName()) {
            val oldPath = path();
            val oldId = internalGetKey();
            path_cache = null;
            key_cache = null;
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent();
            val kmf_previousVal = _name;
            _name = value;
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, getName(), kmf_previousVal))
            }
            if (previousParent != null) {
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null));
            }
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    /**
     * Children keyed by their own internalGetKey(), so each key appears at most once; the
     * RENEW_INDEX branch of reflexiveMutator keeps these keys in step when a child's key changes.
     */
    private val _values = java.util.HashMap<String, DictionaryValue>()
    /**
     * Hands out the live map, so changes made through it skip the read-only check, events and
     * container links.
     */
    fun get_values(): HashMap<String, DictionaryValue> {
        return _values
    }

    /**
     * Returns a fresh snapshot in HashMap order, not insertion order; changing the returned list
     * leaves the map untouched.
     */
    override fun getValues(): List<DictionaryValue> {
        return ArrayList(_values.values)
    }

    override fun setValues(valuesP: List<DictionaryValue>) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (valuesP == null) {
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_values(valuesP, true, true)
    }

    /**
     * Replaces the whole collection: every old child is detached, the map is emptied, then each
     * new child is keyed and attached with a RemoveFromContainerCommand for this reference. A
     * child with a null key throws after earlier children were already added.
     */
    fun internal_values(valuesP: List<DictionaryValue>, setOpposite: Boolean, fireEvents: Boolean) {
        if (_values.values != valuesP) {
            val kmf_previousVal = getValues()
            kmf_previousVal.forEach { (it as KMFContainerImpl).setEContainer(null, null, null) }
            _values.clear()
            for (el in valuesP) {
                val elKey = (el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
                _values.put(elKey, el)
                el.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_values, el), Constants.ref_values)
            }
            if (fireEvents) {
                // The SET event carries the new list and the snapshot taken before the old
                // children were detached.
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_values, valuesP, kmf_previousVal))
            }
        }
    }


    /**
     * Rejects a null or empty key. A child whose key is already in the map is neither stored nor
     * attached.
     */
    private fun doAddValues(valuesP: DictionaryValue) {
        val _key_ = (valuesP as KMFContainerImpl).internalGetKey()
        if (_key_ == "" || _key_ == null) {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_values.containsKey(_key_)) {
            _values.put(_key_, valuesP)
            valuesP.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_values, valuesP), Constants.ref_values)
        }
    }

    override fun addValues(valuesP: DictionaryValue) {
        internal_addValues(valuesP, true, true)
    }

    override fun addAllValues(valuesP: List<DictionaryValue>) {
        internal_addAllValues(valuesP, true, true)
    }

    /**
     * The ADD event is fired after doAddValues returns, including when the child was skipped
     * because its key was already present.
     */
    private fun internal_addValues(valuesP: DictionaryValue, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        doAddValues(valuesP)
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.CONTAINMENT, Constants.ref_values, valuesP, null))
        }
    }

    /**
     * Whatever setOpposite is, each element goes through doAddValues in list order, so a bad key
     * throws after earlier elements were added; one ADD_ALL event then carries the whole input
     * list.
     */
    private fun internal_addAllValues(valuesP: List<DictionaryValue>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (setOpposite) {
            for (el in valuesP) {
                doAddValues(el)
            }
        } else {
            for (el in valuesP) {
                doAddValues(el)
            }
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_values, valuesP, null))
        }
    }

    override fun removeValues(valuesP: DictionaryValue) {
        internal_removeValues(valuesP, true, true)
    }

    override fun removeAllValues() {
        internal_removeAllValues(true, true)
    }

    /**
     * Lookup uses the child's current key, so a child whose key changed without a RENEW_INDEX on
     * this element is not found and nothing happens. A removed child is detached from this
     * container.
     */
    private fun internal_removeValues(valuesP: DictionaryValue, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        val containsKey = !(_values.size == 0) && _values.containsKey((valuesP as KMFContainerImpl).internalGetKey())
        if (containsKey) {
            _values.remove((valuesP as KMFContainerImpl).internalGetKey())
            (valuesP as KMFContainerImpl).setEContainer(null, null, null)
            if (!removeAllValuesCurrentlyProcessing) {
                if (fireEvents) {
                    fireModelEvent(ModelEvent(path(), ActionType.REMOVE, ElementAttributeType.CONTAINMENT, Constants.ref_values, valuesP, null))
                }
            }
        }
    }

    /**
     * True only while a removeAll with events is firing its REMOVE_ALL event; in that window
     * internal_removeValues still removes children but fires no REMOVE event.
     */
    var removeAllValuesCurrentlyProcessing = false

    private fun internal_removeAllValues(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (fireEvents) {
            removeAllValuesCurrentlyProcessing = true
        }
        // The snapshot is taken before clearing so the children can still be detached and listed
        // in the REMOVE_ALL event.
        val temp_els = getValues()
        _values.clear()
        temp_els.forEach { (it as KMFContainerImpl).setEContainer(null, null, null) }
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.REMOVE_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_values, temp_els, null))
            removeAllValuesCurrentlyProcessing = false
        }
    }

    /**
     * Runs the unset command stored when this element was attached, if there is one, then empties
     * the map without detaching the children.
     */
    override fun delete() {
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }
        _values.clear()
    }

    /**
     * Generic mutation entry point, used for example by a child telling its parent to RENEW_INDEX.
     * Attribute names go to their setters whatever the mutationType, and a non-String value
     * becomes null through the safe cast. For the values reference each ActionType maps to its
     * internal method; an unknown type or reference name throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        if (refName == (Constants.att_generated_KMF_ID)) {
            internal_generated_KMF_ID(value as? String, fireEvents)
        } else
        if (refName == (Constants.att_name)) {
            internal_name(value as? String, fireEvents)
        } else
        if (refName == (Constants.ref_values)) {
            if (mutationType == (ActionType.ADD)) {
                internal_addValues(value as DictionaryValue, setOpposite, fireEvents)
            } else
                if (mutationType == (ActionType.ADD_ALL)) {
                internal_addAllValues(value as List<DictionaryValue>, setOpposite, fireEvents)
            } else
                if (mutationType == (ActionType.REMOVE)) {
                internal_removeValues(value as DictionaryValue, setOpposite, fireEvents)
            } else
                if (mutationType == (ActionType.REMOVE_ALL)) {
                internal_removeAllValues(setOpposite, fireEvents)
            } else
                if (mutationType == (ActionType.RENEW_INDEX)) {
                // Here value is the child's old key. The child has already cleared its key cache
                // and stored its new value, so internalGetKey() returns the new key: old "a", new
                // "b" removes entry "a" and puts the child under "b". If no entry has the old key,
                // the map is unchanged.
                if (!(_values.size == 0) && _values.containsKey(value)) {
                    val obj = _values.get(value)
                    val objNewKey = (obj as KMFContainerImpl).internalGetKey()
                    if (objNewKey == null) {
                        throw Exception("Key newed to null " + obj)
                    }
                    _values.remove(value)
                    _values.put(objNewKey, obj)
                }
            } else {
                throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
        } else
            {
            throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * The key is "" + getName(), cached until a setter clears key_cache, so a null name gives the
     * string "null".
     */
    override fun internalGetKey(): String {
        if (key_cache != null) {
            return key_cache!!
        }
        key_cache = "" + getName()
        return key_cache!!
    }

    override fun findValuesByID(key: String): DictionaryValue? {
        return _values.get(key)
    }

    /**
     * Only the values reference can be searched by id; any other relation name gives null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        if (relationName == (Constants.ref_values)) {
            return findValuesByID(idP)
        }
        return null
    }

    /**
     * Accepts the relation name followed by "[id]", or "{id}", or a bare id, each optionally
     * followed by "/subquery". For "abc/def" the '[' is not at the relation-name length, so the
     * query counts as optional: extraReadChar becomes 0, queryID is "abc", the subquery starts at
     * index 3 giving "/def", and the slash is then stripped. For "{abc}/def" the braces add 2, so
     * the subquery starts at 0+3+2=5. Any exception, such as a missing closing bracket, ends the
     * search and returns what was collected so far.
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected = ArrayList<Any>()
        try {
            val firstSepIndex = query.indexOf('[')
            var queryID: String = ""
            var extraReadChar = 2
            val relationName = Constants.ref_values
            // the query does not start with "values["
            val optionalDetected = firstSepIndex != relationName.length
            if (optionalDetected) {
                extraReadChar = extraReadChar - 2
            }
            if (query.indexOf('{') == 0) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar = extraReadChar + 2
            } else {
                if (optionalDetected) {
                    if (query.indexOf('/') != -1) {
                        queryID = query.substring(0, query.indexOf('/'))
                    } else {
                        queryID = query.substring(0, query.length)
                    }
                } else {
                    // In the bracketed form, the relation name of length n plus "[abc]" puts the
                    // subquery start at n+3+2, just past the ']'.
                    queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
                }
            }
            var subquery = query.substring((if (optionalDetected) {
                0
            } else {
                relationName.length
            }) + queryID.length + extraReadChar, query.length)
            // Keeps only the text after the first slash; without a slash the remainder stays as it
            // is, which is empty for a bare "abc".
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }
            if (relationName == (Constants.ref_values)) {
                var subResult: MutableCollection<Any>? = null
                // An exact key match wins. Only when it fails is queryID passed to
                // DorbevioResolverCacheInternal.filter over all values.
                val tempObj = findValuesByID(queryID)
                if (tempObj != null) {
                    subResult = mutableListOf<Any>(tempObj)
                }
                if (subResult == null) {
                    subResult = DorbevioResolverCacheInternal.filter(queryID, _values.values) as MutableCollection<Any>
                }
                // A non-empty subquery runs on every match and their results are concatenated;
                // otherwise the matches themselves are returned.
                if (subquery != "") {
                    for (subObj in subResult) {
                        collected.addAll((subObj as DictionaryValue).selectByQuery(subquery))
                    }
                } else {
                    collected.addAll(subResult)
                }
            } else
            if (relationName == (Constants.KMFQL_CONTAINED)) {
                val subResult = ArrayList<Any>()
                val collection = DorbevioResolverCacheInternal.filter(queryID, getValues())
                subResult.addAll(collection)
                if (subquery != "") {
                    for (subObj in subResult) {
                        collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                    }
                } else {
                    collected.addAll(subResult)
                }
            }
        } catch (e: Exception) {
        }

        return collected
    }

    /**
     * Values are visited in HashMap key order, which need not match insertion order; the recursive
     * and reference flags are passed on to internal_visit for each child.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        if (containedReference) {
            visitor.beginVisitRef(Constants.ref_values, Constants.org_dorbevio_DictionaryValue)
            for (KMFLoopEntryKey in _values.keys) {
                internal_visit(visitor, _values.get(KMFLoopEntryKey), recursive, containedReference, nonContainedReference, Constants.ref_values)
            }
            visitor.endVisitRef(Constants.ref_values)
        }
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        // Reports name first, then the generated id.
        visitor.visit(getName(), Constants.att_name, this)
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_FragmentDictionary
    }

}
