/*
 * A model element that holds a keyed set of adaptation primitives and an optional link to a
 * following step, built on the container contract from the dorbevio library. Public setters and
 * adders check read-only status and then call internal_* methods, which change the backing map or
 * field and fire ModelEvents. reflexiveMutator routes generic mutations by reference name and
 * action type to those same internal methods. Adaptations are stored in a HashMap under each
 * element's internalGetKey, so a child whose key changes must be re-filed through RENEW_INDEX. The
 * generated id is also this element's key; changing it clears the caches, asks the parent to
 * re-index, and runs a cache-cleaning visit.
 */
package org.garnodex.impl

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap

import org.dorbevio.container.KMFContainerImpl
import org.dorbevio.container.RemoveFromContainerCommand
import org.dorbevio.container.cleanCacheVisitor
import org.dorbevio.impl.DorbevioResolverCacheInternal
import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor
import org.dorbevio.util.Constants
import org.garnodex.AdaptationPrimitive
import org.garnodex.ParallelStep
import org.garnodex.Step

class ParallelStepImpl() : KMFContainerImpl, ParallelStep {

    /**
     * Container bookkeeping required by KMFContainerImpl; path_cache and key_cache memoize path()
     * and internalGetKey() and are nulled whenever the generated id changes.
     */
    override var internal_eContainer: KMFContainer? = null;
    override var internal_containmentRefName: String? = null;
    override var internal_unsetCmd: RemoveFromContainerCommand? = null;
    override var internal_readOnlyElem: Boolean = false;
    override var internal_recursive_readOnlyElem: Boolean = false;
    override var internal_modelElementListeners: List<ModelElementListener>? = null;
    override var internal_modelTreeListeners: List<ModelElementListener>? = null;
    override var path_cache: String? = null;
    override var key_cache: String? = null;

    /**
     * The map is cleared directly, so removed adaptations fire no REMOVE_ALL event.
     * setNextStep(null) still goes through the read-only check, and it fires a SET event only when
     * a next step was present.
     */
    public override fun delete() {
        internal_unsetCmd?.run();
        _adaptations.clear();
        setNextStep(null)
    }

    /**
     * The default id joins the hash code and the current milliseconds as text, e.g. hash 12345 and
     * time 1000 give "123451000".
     */
    private var generatedId: String? = "" + hashCode() + Date().getTime();

    public override fun getGenerated_KMF_ID(): String? {
        return generatedId;
    }

    public override fun setGenerated_KMF_ID(iP: String?): Unit {
        internal_generated_KMF_ID(iP, true);
    }

    /**
     * The read-only check comes before the equality test, so even re-setting the same id throws on
     * a read-only element.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getGenerated_KMF_ID()) {
            // The old path and key are captured before the caches are nulled, because the parent's
            // map still holds this element under the old key and events must name the old path.
            var oldPath: String? = this.path()
            var oldId: String? = internalGetKey()
            path_cache = null
            key_cache = null
            var previousParent: KMFContainer? = eContainer()
            var previousRefNameInParent: String? = getRefInParent()
            var kmf_previousVal: String? = getGenerated_KMF_ID()
            // The id is replaced before the parent re-indexes, so the parent's internalGetKey call
            // on this element returns the new id instead of a cached old one.
            generatedId = iP
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal))
            }
            if (previousParent != null) {
                // The parent gets the old key as the value: it removes the entry under that key
                // and re-puts this element under its current key.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, this.path(), null))
            }
            // Because nonContainedReference is false, this class's own visit reports only this
            // element itself to cleanCacheVisitor.
            this.visit(cleanCacheVisitor, true, true, false)
        }
    }

    /**
     * Entries are keyed by each element's internalGetKey. Iteration order follows the HashMap, not
     * insertion order, and a duplicate key keeps a single entry.
     */
    val _adaptations: java.util.HashMap<String, AdaptationPrimitive> = java.util.HashMap<String, AdaptationPrimitive>()
    public override fun getAdaptations(): List<AdaptationPrimitive> {
        // Returns a fresh list of the values, so changing the returned list does not change the
        // map.
        return _adaptations.values.toList()
    }

    public override fun setAdaptations(adaptationsP: List<AdaptationPrimitive>): Unit {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (adaptationsP == null) {
            throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
        }
        internal_adaptations(adaptationsP, true, true)
    }

    fun internal_adaptations(adaptationsP: List<AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean) {
        if (!(this._adaptations.values == adaptationsP)) {
            // The previous list is captured before clearing so that the SET event can carry both
            // the new and the old contents.
            var kmf_previousVal: List<AdaptationPrimitive> = this.getAdaptations()
            this._adaptations.clear()
            for (el in adaptationsP) {
                // Each element must be a KMFContainerImpl. A null key throws after the map was
                // cleared, leaving only the elements put so far and firing no event. A later
                // element with an equal key replaces an earlier one.
                var elKey = (el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
                this._adaptations.put(elKey, el)
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, kmf_previousVal))
            }
        }
    }

    private fun doAddAdaptations(adaptationsP: AdaptationPrimitive) {
        var _key_: String? = (adaptationsP as KMFContainerImpl).internalGetKey()
        // Null or empty keys are rejected. An element whose key is already present is ignored and
        // the existing entry is kept, yet the callers still fire their ADD or ADD_ALL event.
        if (_key_ == null || _key_.equals("")) {
            throw Exception(Constants.EMPTY_KEY)
        }
        if(!_adaptations.containsKey(_key_)) {
            _adaptations.put(_key_, adaptationsP)
        }
    }

    public override fun addAdaptations(adaptationsP: AdaptationPrimitive): Unit {
        internal_addAdaptations(adaptationsP, true, true)
    }

    public override fun addAllAdaptations(adaptationsP: List<AdaptationPrimitive>): Unit {
        internal_addAllAdaptations(adaptationsP, true, true)
    }

    private fun internal_addAdaptations(adaptationsP: AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        doAddAdaptations(adaptationsP);

        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
        }
    }

    private fun internal_addAllAdaptations(adaptationsP: List<AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            // Elements are added one at a time, so an element with an empty key throws partway
            // through, keeping the earlier additions and firing no ADD_ALL event.
            for (el in adaptationsP) {
                doAddAdaptations(el)
            }
        } else {
            for (el in adaptationsP) {
                doAddAdaptations(el)
            }
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
        }
    }

    public override fun removeAdaptations(adaptationsP: AdaptationPrimitive): Unit {
        internal_removeAdaptations(adaptationsP, true, true)
    }

    public override fun removeAllAdaptations(): Unit {
        internal_removeAllAdaptations(true, true)
    }

    private fun internal_removeAdaptations(adaptationsP: AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // The lookup uses the element's current key, so an element whose key changed without a
        // RENEW_INDEX is not found. A missing element changes nothing and fires no event.
        val containsKey = this._adaptations.size != 0 && this._adaptations.containsKey((adaptationsP as KMFContainerImpl).internalGetKey())
        if (containsKey) {

            _adaptations.remove((adaptationsP as KMFContainerImpl).internalGetKey())

            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
            }
        }
    }

    private fun internal_removeAllAdaptations(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }

        // A snapshot is taken before clearing so that the REMOVE_ALL event carries the removed
        // elements. The event fires even when the map was already empty.
        var temp_els = this.getAdaptations()
        _adaptations.clear()
        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_adaptations, temp_els, null))
        }
    }

    private var nextStepField: Step? = null
    public override fun getNextStep(): Step? {
        return nextStepField
    }

    public override fun setNextStep(nextStepP: Step?): Unit {
        // The read-only check lives here rather than in internal_nextStep, so a change routed
        // through reflexiveMutator skips it.
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        internal_nextStep(nextStepP, true, true)
    }

    fun internal_nextStep(nextStepP: Step?, setOpposite: Boolean, fireEvents: Boolean) {
        // Equality uses equals, so assigning the step already held is a no-op that fires no event.
        if (!(nextStepField == nextStepP)) {
            var kmf_previousVal: Step? = this.nextStepField
            nextStepField = nextStepP
            if (fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_nextStep, nextStepP, kmf_previousVal))
            }
        }
    }

    /**
     * Dispatches first on the reference name and then on the action type. For example, a
     * RENEW_INDEX on the adaptations reference with value "a" moves the entry stored under "a" to
     * its object's current key, say "b".
     */
    public override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean): Unit {
        when (refName) {

        Constants.att_generated_KMF_ID -> {
            // A value that is not a String becomes a null id through the safe cast.
            internal_generated_KMF_ID(value as? String, fireEvents)
        }

            Constants.ref_adaptations -> {
                when (mutationType) {
                    (ActionType.ADD) -> {
                        internal_addAdaptations(value as AdaptationPrimitive, setOpposite, fireEvents)
                    }
                    ActionType.ADD_ALL -> {
                        // An unchecked cast: the list contents are not checked here, but
                        // doAddAdaptations later casts each element to KMFContainerImpl.
                        internal_addAllAdaptations(value as List<AdaptationPrimitive>, setOpposite, fireEvents)
                    }
                    (ActionType.REMOVE) -> {
                        internal_removeAdaptations(value as AdaptationPrimitive, setOpposite, fireEvents)
                    }
                    ActionType.REMOVE_ALL -> {
                        internal_removeAllAdaptations(setOpposite, fireEvents)
                    }
                    ActionType.RENEW_INDEX -> {
                        // The value is the element's old key. If no entry exists under it, nothing
                        // happens, and a new key of null throws after the lookup.
                        val key = value as? String
                        if (this._adaptations.size != 0 && key != null && this._adaptations.containsKey(key)) {
                            var obj = _adaptations.get(key)
                            var objNewKey = (obj as KMFContainerImpl).internalGetKey()
                            if (objNewKey == null) {
                                throw Exception("Key newed to null " + obj)
                            }
                            // The old key is removed before the new one is put. If both keys are
                            // equal, the entry is simply put back.
                            this._adaptations.remove(key)
                            this._adaptations.put(objNewKey, obj)
                        }
                    }
                    else -> {
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }
            Constants.ref_nextStep -> {
                when (mutationType) {
                    (ActionType.SET) -> {
                        // SET and ADD both replace the single reference with a safe cast, while
                        // REMOVE clears it whatever value is given.
                        internal_nextStep(value as? Step, setOpposite, fireEvents)
                    }
                    (ActionType.REMOVE) -> {
                        internal_nextStep(null, setOpposite, fireEvents)
                    }
                    (ActionType.ADD) -> {
                        internal_nextStep(value as? Step, setOpposite, fireEvents)
                    }
                    // A single reference is not indexed by key, so re-indexing has nothing to
                    // update.
                    ActionType.RENEW_INDEX -> {
                    }
                    else -> {
                        throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
                    }
                }
            }
            else -> {
                // Any unknown reference name throws, with the action and the reference named in
                // the message.
                throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
            }
        }
    }

    /**
     * The key is the generated id, computed lazily and cached. The cache is nulled only by
     * internal_generated_KMF_ID in this class.
     */
    public override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = getGenerated_KMF_ID()
        return key_cache
    }

    public override fun findAdaptationsByID(key: String): AdaptationPrimitive? {
        return _adaptations.get(key)
    }

    /**
     * For the next step, the stored step is returned only if its key equals idP. Unknown relation
     * names return null.
     */
    public override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
            Constants.ref_adaptations -> return findAdaptationsByID(idP)
            Constants.ref_nextStep -> {
                val objFound = getNextStep()
                val areEqual = (objFound != null && (objFound as KMFContainerImpl).internalGetKey() == idP)
                if (areEqual) {
                    return objFound
                } else {
                    return null
                }
            }
        }
        return null
    }

    /**
     * Example: "rel[a1]/sub[x]" has '[' at index 3, so relationName is "rel" and queryID is "a1".
     * The subquery starts at index 3+2+2=7, giving "/sub[x]", and the text after the first '/'
     * leaves "sub[x]". With braces, "rel[{a1}]" adds 2 to extraReadChar to skip the extra "{" and
     * "}".
     */
    public override fun selectByQuery(query: String): List<Any> {
        var collected: MutableList<Any> = ArrayList<Any>()

        // Any exception, such as a query without '[', which makes substring(0, -1) throw, is
        // swallowed, and the results collected so far are returned, possibly none.
        try {
            // query form: relation[id] or relation[{id}], optionally followed by /subquery
            var firstSepIndex = query.indexOf('[')
            var queryID: String = ""
            var extraReadChar = 2
            var relationName: String = query.substring(0, query.indexOf('['));
            if (query.indexOf('{') == firstSepIndex + 1) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar = extraReadChar + 2
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            var subquery = query.substring(relationName.length + queryID.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }

            when (relationName) {
                Constants.ref_adaptations -> {
                    var subResult: Collection<Any>? = null
                    var tempObj = findAdaptationsByID(queryID)
                    if (tempObj != null) {
                        subResult = ArrayList<Any>()
                        subResult.add(tempObj)
                    }
                    // When the exact key lookup misses, the query id is handed to
                    // DorbevioResolverCacheInternal.filter over all adaptations.
                    if (subResult == null) {
                        subResult = DorbevioResolverCacheInternal.filter(queryID, _adaptations.values)
                    }
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as AdaptationPrimitive).selectByQuery(subquery))
                        }
                    }else{
                        collected.addAll(subResult)
                    }
                }
                Constants.ref_nextStep -> {
                    // The next step is wrapped in a singleton even when it is null, and the filter
                    // decides what survives.
                    var subResult = DorbevioResolverCacheInternal.filter(queryID, Collections.singleton(getNextStep()));
                    collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                }

                Constants.KMFQL_CONTAINED -> {
                    var subResult = ArrayList<Any>()
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                        }
                    }else{
                        collected.addAll(subResult)
                    }
                }
            }

        }catch (e : Exception){
        }

        return collected;
    }

    /**
     * Both references are reported only when nonContainedReference is true, so a visit asking for
     * contained references alone sees just this element.
     */
    public override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean): Unit {
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            visitor.beginVisitRef(Constants.ref_adaptations, Constants.org_garnodex_AdaptationPrimitive)
            for (KMFLoopEntryKey in _adaptations.keys) {
                internal_visit(visitor, _adaptations.get(KMFLoopEntryKey), recursive, containedReference, nonContainedReference, Constants.ref_adaptations)
            }
            visitor.endVisitRef(Constants.ref_adaptations)
            visitor.beginVisitRef(Constants.ref_nextStep, Constants.org_garnodex_Step)
            internal_visit(visitor, this.getNextStep(), recursive, containedReference, nonContainedReference, Constants.ref_nextStep)
            visitor.endVisitRef(Constants.ref_nextStep)
        }
        visitor.endVisitElem(this)
    }

    public override fun visitAttributes(visitor: ModelAttributeVisitor): Unit {
        // The generated id is the only attribute reported.
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
    }

    public override fun metaClassName(): String {
        return Constants.org_garnodex_ParallelStep
    }

}
