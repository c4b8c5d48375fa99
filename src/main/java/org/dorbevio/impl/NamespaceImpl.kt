/*
 * Implements a model element that holds a name and a collection of Instance children, stored in a
 * HashMap keyed by each child's own key. Public setters, add and remove calls, and
 * reflexiveMutator all go through internal_* methods. These methods refuse changes on read-only
 * elements, update the map, and fire ModelEvents when asked to. Renaming changes this element's
 * key, so internal_name asks the parent to re-index it under the new key. RENEW_INDEX in
 * reflexiveMutator is the same re-indexing, seen from the parent's side. findByID and
 * selectByQuery read the map, and selectByQuery also parses a path-like query and recurses into
 * matched children.
 */
package org.dorbevio.impl

import java.util.ArrayList
import java.util.HashMap

import org.dorbevio.Instance
import org.dorbevio.Namespace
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

class NamespaceImpl : KMFContainerImpl, Namespace {

    override var internal_eContainer: KMFContainer? = null;
    override var internal_containmentRefName: String? = null;
    /**
     * delete runs internal_unsetCmd when it is set, then empties the children map. It does this
     * without a read-only check or any events.
     */
    override var internal_unsetCmd: RemoveFromContainerCommand? = null;
    override var internal_readOnlyElem: Boolean = false;
    override var internal_recursive_readOnlyElem: Boolean = false;
    override var internal_modelElementListeners: List<ModelElementListener>? = null;
    override var internal_modelTreeListeners: List<ModelElementListener>? = null;
    /**
     * Memoized path and key. internalGetKey fills key_cache lazily, and internal_name nulls both
     * caches before it computes the new path.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    override fun delete() {
        internal_unsetCmd?.run();
        _elements.clear()
    }

    /**
     * The name starts as Constants.STRING_DEFAULTVAL. The public setter always fires events.
     */
    private var _name: String? = Constants.STRING_DEFAULTVAL
    override var name: String?
        get() = _name
        set(iP) = internal_name(iP, true)

    /**
     * Order matters here: the old path and old key are read before the caches are cleared. The
     * parent's map is still indexed by the old key, and RENEW_INDEX needs that key to find the
     * entry. For example, renaming "a" to "b" sends oldId "a", so the parent moves its entry from
     * "a" to "b".
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true){
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            // Setting the same value is a no-op, with no events and no cache clearing.
            if (iP!=name) {
                val oldPath = path()
                val oldId = internalGetKey()
                path_cache = null
                key_cache = null
                val previousParent = eContainer()
                val previousRefNameInParent = getRefInParent()
                val kmf_previousVal = _name
                _name = iP
                if (fireEvents) {
                    fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal));
                }
                if (previousParent != null) {
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false);
                }
                if (fireEvents) {
                    // The RENEW_INDEX event uses the old path as its source and carries the
                    // recomputed path as its value.
                    fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null));
                }
                // nonContainedReference is false, so visit below skips the children loop. Only
                // this element itself reaches cleanCacheVisitor.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    /**
     * Returns the live map, so changes made through it bypass the read-only checks and fire no
     * events.
     */
    fun  get_elements(): HashMap<String,Instance>{
        return _elements
    }
    private val _elements: HashMap<String, Instance> = HashMap()
    /**
     * The getter builds a fresh list from the map values. Editing that list does not change the
     * map, and its order follows HashMap iteration rather than insertion order.
     */
    override var elements : MutableList<Instance>?
        get() = _elements.values.toMutableList()
        set(elementsP){
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            if (elementsP == null) {
                throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
            }
            internal_elements(elementsP, true,true)
        }

    /**
     * Rebuilds the map from the given list. If two elements share a key, the later one wins. A
     * null key throws partway through, leaving the map holding only the elements placed before it.
     * kmf_previousVal is taken before the clear, so the SET event carries the old contents.
     */
    fun internal_elements(elementsP: MutableList<Instance>,setOpposite: Boolean, fireEvents: Boolean) {
        if (_elements.values != elementsP) {
            var kmf_previousVal = elements
            _elements.clear()
            elementsP.forEach {
                val elKey = (it as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION);
                } else {
                    _elements[elKey] = it;
                }
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_elements, elementsP, kmf_previousVal));
            }
        }
    }

    /**
     * Null or empty keys are rejected. If the key is already present, the new element is silently
     * dropped and the stored one stays. For example, adding a second element keyed "x" leaves the
     * first "x" in place.
     */
    private fun doAddElements(elementsP: Instance){
        val _key_ = (elementsP as KMFContainerImpl).internalGetKey()
        if (_key_ == null || _key_ == ""){
            throw  Exception(Constants.EMPTY_KEY)
        }
        if (!_elements.containsKey(_key_)){
            _elements.put(_key_, elementsP)
        }
    }
    override fun addElements(elementsP: Instance) {
        internal_addElements(elementsP, true, true)
    }

    override fun addAllElements(elementsP: MutableList<Instance>) {
        internal_addAllElements(elementsP, true, true)
    }

    /**
     * The ADD event is fired even when doAddElements skipped the element as a duplicate.
     */
    private fun internal_addElements(elementsP: Instance, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        doAddElements(elementsP)
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_elements, elementsP, null));
        }
    }

    /**
     * Each element goes through doAddElements, and one ADD_ALL event then covers the whole list.
     * If one element throws, the elements before it stay added and no event is sent.
     */
    private fun internal_addAllElements(elementsP: MutableList<Instance>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            elementsP.forEach { el ->
                doAddElements(el)
            }
        }
        else{
            elementsP.forEach { el ->
                doAddElements(el)
            }
        }
        if (fireEvents) {

            fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_elements, elementsP, null));
        }
    }

    override fun removeElements(elementsP: Instance) {
        internal_removeElements(elementsP, true, true)
    }

    override fun removeAllElements() {
        internal_removeAllElements(true, true)
    }

    /**
     * Removal matches by key, not identity. A different Instance with the same key removes the
     * stored one. The REMOVE event fires only when an entry was actually removed.
     */
    private fun internal_removeElements(elementsP: Instance, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val _key_ = (elementsP as KMFContainerImpl).internalGetKey()
        val containsKey = _elements.size != 0 && _key_ != null && _elements.containsKey(_key_)
        if (containsKey) {
            _elements.remove(_key_)
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_elements, elementsP, null));
            }
        }
    }

    /**
     * temp_els is a snapshot taken before clearing, so the REMOVE_ALL event lists what was
     * removed. The event fires even if the map was already empty.
     */
    private fun internal_removeAllElements(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        val temp_els = this.elements
        _elements.clear()
        if (fireEvents) {
            fireModelEvent(ModelEvent(path(), ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_elements, temp_els, null))
        }
    }

    /**
     * Generic entry point keyed by the reference name. For att_name the mutation type is ignored,
     * and a value that is not a String becomes a null name.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {

            Constants.att_name -> {
                internal_name(value as? String, fireEvents)
            }

            Constants.ref_elements -> {
                when (mutationType) {
                    ActionType.ADD -> {
                        internal_addElements(value as Instance, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        internal_addAllElements(value as MutableList<Instance>, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE -> {
                        internal_removeElements(value as Instance, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllElements(setOpposite, fireEvents)
                    }
                    // value is the child's old key. The child has already renamed itself, so
                    // internalGetKey now returns the new key. For example, with old key "a" and
                    // new key "b", the entry under "a" is moved to "b", replacing any element
                    // already stored under "b".
                    ActionType.RENEW_INDEX -> {
                        val oldKey = value as? String
                        if (_elements.size != 0 && oldKey != null && _elements.containsKey(oldKey)) {
                            val obj = _elements[oldKey]
                            val objNewKey = (obj as KMFContainerImpl).internalGetKey()
                            if (objNewKey == null) {
                                throw Exception("Key newed to null " + obj);
                            } else {
                                _elements.remove(oldKey)
                                _elements[objNewKey] = obj
                            }
                        }
                    }
                    else -> {
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }

            else -> {
                // Any other reference name is rejected with an exception.
                throw Exception("Can reflexively $mutationType for $refName on $this")
            }
        }
    }

    /**
     * The key is name.toString(), so a null name yields the string "null". The cached value lasts
     * until internal_name clears it.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null){
            return key_cache
        }
        else{
            key_cache = name.toString()
            return key_cache
        }
    }

    override fun findElementsByID(key: String): Instance? {
        return _elements.get(key)
    }

    /**
     * Only ref_elements is searchable; any other relation name returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when(relationName) {
            Constants.ref_elements -> {
                return findElementsByID(idP)
            }
            else -> {
                return null
            }
        }
    }

    override fun selectByQuery(query: String): List<Any> {
        var returnedResults: MutableList<Any?> = ArrayList<Any?>()
        // Any exception during parsing or lookup, such as a missing closing bracket making
        // substring fail, is swallowed. A malformed query therefore returns only the results
        // collected so far.
        try{
            // The id is taken from "{...}", from "relation[...]", or, without brackets, up to the next '/'
            val firstSepIndex = query.indexOf('[')
            var queryID = ""
            var extraReadChar = 2
            val relationName = Constants.ref_elements
            // Bracket form is assumed only when '[' sits exactly at the relation name's length.
            // Otherwise the query is read as an id with no relation prefix, and extraReadChar
            // drops to 0 because no brackets are skipped.
            val optionalDetected = firstSepIndex != relationName.length
            if (optionalDetected){
                extraReadChar = extraReadChar - 2
            }
            if (query.indexOf('{') == 0){
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                // The two brace characters are counted so that the remainder starts after the
                // closing brace.
                extraReadChar += 2
            } else if (optionalDetected) {
                if (query.indexOf('/') != -1) {
                    queryID = query.substring(0, query.indexOf('/'))
                } else {
                    queryID = query.substring(0, query.length)
                }
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            // Example: for "x/y", optionalDetected is true, the id is "x", and the remainder
            // starts at index 1, giving "/y". The step below then strips it to "y". For "{a/b}/c",
            // the id is "a/b", and 3 + 2 = 5 gives "/c", which becomes "c".
            var subquery = query.substring((if (optionalDetected) 0 else relationName.length) + queryID.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }
            when (relationName) {
                Constants.ref_elements -> {
                    var subResult: MutableCollection<Instance?>? = null
                    // An exact key match is tried first. Without one, the id is passed with all
                    // children to DorbevioResolverCacheInternal.filter.
                    val tempObj = findElementsByID(queryID)
                    if (tempObj != null) {
                        subResult = ArrayList<Instance?>()
                        subResult.add(tempObj)
                    }
                    if (subResult == null) {
                        subResult = DorbevioResolverCacheInternal.filter(queryID, _elements.values) as MutableCollection<Instance?>?
                    }
                    // A non-empty subquery is run on each matched child, and their results are
                    // concatenated in order.
                    if (subquery != "") {
                        for (subObj in subResult as MutableCollection<Instance?>) {
                            val childrenResults = subObj!!.selectByQuery(subquery)
                            returnedResults.addAll(childrenResults)
                        }
                    } else {
                        returnedResults.addAll(subResult!!)
                    }
                }
                Constants.KMFQL_CONTAINED -> {
                    var subResult = ArrayList<KMFContainer>()
                    if (subquery != "") {
                        for (subObj in subResult) {
                            val childrenResults = subObj.selectByQuery(subquery)
                            returnedResults.addAll(childrenResults)
                        }
                    } else {
                        returnedResults.addAll(subResult)
                    }
                }
            }
        } catch (e : Exception){

        }
        // Nulls are dropped from the returned list.
        return returnedResults.filterNotNull()
    }

    /**
     * Children are visited under ref_elements only when nonContainedReference is true. The
     * containedReference flag does not gate them here.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            visitor.beginVisitRef(Constants.ref_elements, Constants.org_dorbevio_Instance)
            for (key in _elements.keys) {
                internal_visit(visitor, _elements[key], recursive, containedReference, nonContainedReference, Constants.ref_elements)
            }
            visitor.endVisitRef(Constants.ref_elements)
        }
        visitor.endVisitElem(this)
    }

    /**
     * Only the name attribute is reported to attribute visitors.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(name, Constants.att_name, this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_Namespace
    }
}
