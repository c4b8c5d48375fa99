/*
 * Implements a model element for a sequential step: a generated identifier that doubles as its
 * key, a keyed map of adaptation primitives and a single next-step reference. Public setters and
 * adders check the read-only flag and then call internal_ methods that change the state and fire
 * ModelEvents. reflexiveMutator routes by reference name to the same internal methods, so
 * containers can drive changes generically. The adaptation map is keyed by each primitive's
 * internalGetKey(), so a key change must be followed by a RENEW_INDEX call that moves the entry.
 * findByID and selectByQuery resolve lookups over both references, and visit walks them for
 * visitors.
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
import org.garnodex.SequentialStep
import org.garnodex.Step

public class SequentialStepImpl : KMFContainerImpl, SequentialStep {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null

    /**
     * key_cache memoises internalGetKey(); internal_generated_KMF_ID resets both caches before
     * anything recomputes the path or key from the new id.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Runs the unset command first when one is set, then empties the adaptation map directly, with
     * no REMOVE event. Clearing nextStep goes through setNextStep, which fires a SET event and
     * applies the read-only check.
     */
    override fun delete() {
        internal_unsetCmd?.run()
        _adaptations.clear()
        setNextStep(null)
    }

    /**
     * The default id is the decimal hashCode followed directly by the epoch milliseconds, with no
     * separator; for example, hash 42 at time 1000 gives "421000".
     */
    private var generated_KMF_ID: String? = "" + this.hashCode() + Date().getTime()

    override fun getGenerated_KMF_ID(): String? {
        return generated_KMF_ID
    }

    override fun setGenerated_KMF_ID(iP: String?) {
        internal_generated_KMF_ID(iP, true)
    }

    /**
     * Equal ids are a no-op. The old path and key are captured before the caches are cleared,
     * because afterwards path() and internalGetKey() would derive values from the new id. A SET
     * event and a RENEW_INDEX event carrying the new path are fired, and the cache-cleaning visit
     * comes last. That visit passes nonContainedReference as false, so visit() here does not walk
     * adaptations or nextStep.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (iP != getGenerated_KMF_ID()) {
            val oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()

            val kmf_previousVal = generated_KMF_ID
            generated_KMF_ID = iP

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal))
            }
            if (previousParent != null) {
                // The parent moves this element's map entry from oldId to its new key, as the
                // RENEW_INDEX branch of reflexiveMutator does below. The !! assumes an element
                // with a container also has a containment reference name.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            //renewing indexes
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null))
            }

            visit(cleanCacheVisitor, true, true, false)
        }
    }

    /**
     * Keys are the primitives' internalGetKey() values. Because it is a HashMap, getAdaptations()
     * order follows hashing rather than insertion, and equal keys hold only one element.
     */
    public val _adaptations: HashMap<String, AdaptationPrimitive> = HashMap<String, AdaptationPrimitive>()

    private var nextStep: Step? = null

    /**
     * toList() builds a new list, so callers can change the result without touching the map.
     */
    override fun getAdaptations(): List<AdaptationPrimitive> {
        return _adaptations.values.toList()
    }

    override fun setAdaptations(adaptationsP: List<AdaptationPrimitive>) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (adaptationsP == null) throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)

        internal_adaptations(adaptationsP, true, true)
    }


    /**
     * Replaces the whole content. The old values are snapshotted before clear() so the SET event
     * can carry them as the previous value. A later element with the same key as an earlier one
     * overwrites it, and a primitive with a null key throws.
     */
    fun internal_adaptations(adaptationsP: List<AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean): Unit {

        if (_adaptations.values != adaptationsP) {
            val kmf_previousVal : List<AdaptationPrimitive> = getAdaptations()
            _adaptations.clear()
            adaptationsP.forEach { sub_el ->
                val elKey = (sub_el as KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                } else {
                    _adaptations.put(elKey, sub_el)
                }
            }
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, kmf_previousVal))
            }
        }

    }



    /**
     * Rejects null or empty keys. If the key is already present, the existing element is kept and
     * the new one is ignored, yet callers still fire their ADD or ADD_ALL event.
     */
    private fun doAddAdaptations(adaptationsP: AdaptationPrimitive) {
        val _key_ = (adaptationsP as KMFContainerImpl).internalGetKey()
        if (_key_ == null || _key_ == "") throw Exception(Constants.EMPTY_KEY)


        if (!_adaptations.containsKey(_key_)) {
            _adaptations.put(_key_, adaptationsP)
        }

    }

    override fun addAdaptations(adaptationsP: AdaptationPrimitive) {
        internal_addAdaptations(adaptationsP, true, true)
    }

    override fun addAllAdaptations(adaptationsP: List<AdaptationPrimitive>) {
        internal_addAllAdaptations(adaptationsP, true, true)
    }

    private fun internal_addAdaptations(adaptationsP: AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) : Unit {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        //do add
        doAddAdaptations(adaptationsP)
        if (fireEvents) {
            //notify event
            fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
        }
    }

    /**
     * Elements are validated one at a time, so an exception from doAddAdaptations stops the loop
     * and no ADD_ALL event fires. On success, one event carries the whole given list, including
     * any already present.
     */
    private fun internal_addAllAdaptations(adaptationsP: List<AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean) : Unit {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        adaptationsP.forEach { sub_el ->
            //do add
            doAddAdaptations(sub_el)
        }
        if (fireEvents) {
            //notify event
            fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
        }
    }

    override fun removeAdaptations(adaptationsP: AdaptationPrimitive) {
        internal_removeAdaptations(adaptationsP, true, true)
    }

    override fun removeAllAdaptations() {
        internal_removeAllAdaptations(true, true)
    }

    /**
     * Looks the primitive up by its current key. If that key changed without a RENEW_INDEX, the
     * entry is not found, and nothing is removed and no event fires.
     */
    private fun internal_removeAdaptations(adaptationsP: AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) : Unit {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        if (_adaptations.size != 0 && _adaptations.containsKey((adaptationsP as KMFContainerImpl).internalGetKey())) {
            _adaptations.remove((adaptationsP as KMFContainerImpl).internalGetKey())
            if (fireEvents) {
                //notify event
                fireModelEvent(ModelEvent(path(), ActionType.REMOVE, ElementAttributeType.REFERENCE, Constants.ref_adaptations, adaptationsP, null))
            }
        }

    }

    /**
     * Snapshots the elements before clearing so that the REMOVE_ALL event lists what was removed.
     * The event fires even when the map was already empty.
     */
    private fun internal_removeAllAdaptations(setOpposite: Boolean, fireEvents: Boolean) : Unit {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)
        val temp_els : List<AdaptationPrimitive> = getAdaptations()
        _adaptations.clear()
        if (fireEvents) {
            //notify event
            fireModelEvent(ModelEvent(path(), ActionType.REMOVE_ALL, ElementAttributeType.REFERENCE, Constants.ref_adaptations, temp_els, null))
        }
    }



    override fun getNextStep(): Step? {
        return nextStep
    }

    override fun setNextStep(nextStepP: Step?) {
        if (isReadOnly()) throw Exception(Constants.READ_ONLY_EXCEPTION)

        internal_nextStep(nextStepP, true, true)

    }


    /**
     * Uses != (equals), so setting the same step again fires no event. Only this side of the link
     * is changed.
     */
    fun internal_nextStep(nextStepP: Step?, setOpposite: Boolean, fireEvents: Boolean): Unit {

        if (nextStep != nextStepP) {
            val kmf_previousVal : Step? = nextStep
            nextStep = nextStepP
            if (fireEvents) {
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.REFERENCE, Constants.ref_nextStep, nextStepP, kmf_previousVal))
            }
        }

    }


    /**
     * For adaptations, RENEW_INDEX receives the old key as value. For example, if a primitive's
     * key changed from "a" to "b", a call with "a" finds it, reads "b" and re-puts it under "b".
     * For nextStep, SET and ADD both assign the value, REMOVE sets null, and RENEW_INDEX does
     * nothing because a single reference keeps no key map.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when(refName) {
            Constants.att_generated_KMF_ID -> internal_generated_KMF_ID(value as? String, fireEvents)
            Constants.ref_adaptations -> when(mutationType) {
                ActionType.ADD ->internal_addAdaptations(value as AdaptationPrimitive, setOpposite, fireEvents)
                ActionType.ADD_ALL -> internal_addAllAdaptations(value as List<AdaptationPrimitive>, setOpposite, fireEvents)
                ActionType.REMOVE -> internal_removeAdaptations(value as AdaptationPrimitive, setOpposite, fireEvents)
                ActionType.REMOVE_ALL -> internal_removeAllAdaptations(setOpposite, fireEvents)
                ActionType.RENEW_INDEX -> {
                    // containsKey compares by equals, so a value of another type than String finds
                    // no entry and nothing changes.
                    if (_adaptations.size != 0 && _adaptations.containsKey(value)) {
                        val obj : AdaptationPrimitive? = _adaptations.get(value)
                        val objNewKey : String? = (obj as KMFContainerImpl).internalGetKey()
                        if (objNewKey == null) {
                            throw Exception("Key newed to null " + obj)
                        } else {
                            _adaptations.remove(value)
                            _adaptations.put(objNewKey, obj)
                        }
                    }
                }
                else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }

            Constants.ref_nextStep -> when(mutationType) {
                ActionType.SET ->internal_nextStep(value as? Step, setOpposite, fireEvents)
                ActionType.REMOVE -> internal_nextStep(null, setOpposite, fireEvents)
                ActionType.ADD ->internal_nextStep(value as? Step, setOpposite, fireEvents)
                ActionType.RENEW_INDEX -> {
                }
                else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }

            else -> throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * The key is the generated id. The cache stays valid because internal_generated_KMF_ID nulls
     * it whenever the id changes.
     */
    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        key_cache = getGenerated_KMF_ID()
        return key_cache
    }

    override fun findAdaptationsByID(key: String): AdaptationPrimitive? {
        return _adaptations.get(key)
    }

    /**
     * A nextStep match requires its own key to equal idP. Unknown relation names give null rather
     * than an exception.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when(relationName) {
            Constants.ref_adaptations -> return findAdaptationsByID(idP)
            Constants.ref_nextStep -> {
                val objFound = getNextStep()
                if (objFound != null && (objFound as KMFContainerImpl).internalGetKey() == idP) {
                    return objFound
                } else {
                    return null
                }
            }

            else -> return null
        }
    }



    /**
     * Parses queries of the form rel[id]/rest or rel[{id}]/rest. For rel[a1]/x[y], '[' is at 3,
     * queryID is "a1", extraReadChar is 2, and the subquery starts at 3+2+2=7, giving "/x[y]",
     * which becomes "x[y]" after the '/'. The brace form adds 2 to skip the extra '{' and '}'. Any
     * exception, such as a query with no '[', is caught and the results collected so far are
     * returned.
     */
    override fun selectByQuery(query: String): MutableList<Any> {
        val collected : MutableList<Any> = ArrayList<Any>()
        try {
            val firstSepIndex : Int = query.indexOf('[')
            var queryID : String = ""
            var extraReadChar : Int = 2
            val relationName : String = query.substring(0, query.indexOf('['))
            if (query.indexOf('{') == (firstSepIndex + 1)) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar = extraReadChar + 2
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            var subquery : String = query.substring(relationName.length + queryID.length + extraReadChar, query.length)

            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }

            when(relationName) {
                Constants.ref_adaptations -> {
                    var subResult : MutableCollection<Any>? = null
                    // An exact key match wins. Only when there is none is the query id passed to
                    // the resolver's filter over all adaptation values.
                    val tempObj : AdaptationPrimitive? = findAdaptationsByID(queryID)
                    if (tempObj != null) {
                        subResult = ArrayList<Any>()
                        subResult.add(tempObj)
                    }
                    if (subResult == null) {
                        subResult = DorbevioResolverCacheInternal.filter(queryID, _adaptations.values) as MutableCollection<Any>
                    }
                    if (subquery != "") {
                        subResult.forEach { subObj ->
                            collected.addAll((subObj as AdaptationPrimitive).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                    return collected
                }
                Constants.ref_nextStep -> {
                    // The single next step is wrapped in a one-element collection so it goes
                    // through the same filter as the keyed reference. Each match then answers the
                    // subquery, and the results are flattened.
                    val subResult : Collection<Any> = DorbevioResolverCacheInternal.filter(queryID, Collections.singleton(getNextStep()))
                    collected.addAll(if (subquery != "") subResult.flatMap { (it as KMFContainer).selectByQuery(subquery) } else subResult)
                    return collected
                }

                Constants.KMFQL_CONTAINED -> {
                    val subResult : MutableCollection<Any> = ArrayList<Any>()
                    if (subquery != "") {
                        subResult.forEach { subObj ->
                            collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                        }
                    } else {
                        collected.addAll(subResult)
                    }
                    return collected
                }
                else -> return collected
            }

        } catch(e : Exception) {
        }
        return collected
    }

    /**
     * Both references are walked only when nonContainedReference is true: adaptations first, in
     * map key order, then nextStep, each inside its own beginVisitRef/endVisitRef pair.
     * getNextStep() is passed even when it is null.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        if (nonContainedReference) {
            visitor.beginVisitRef(Constants.ref_adaptations, Constants.org_garnodex_AdaptationPrimitive)

            _adaptations.keys.forEach { KMFLoopEntryKey ->
                internal_visit(visitor, _adaptations.get(KMFLoopEntryKey), recursive, containedReference, nonContainedReference, Constants.ref_adaptations)
            }

            visitor.endVisitRef(Constants.ref_adaptations)

            visitor.beginVisitRef(Constants.ref_nextStep, Constants.org_garnodex_Step)
            internal_visit(visitor, getNextStep(), recursive, containedReference, nonContainedReference, Constants.ref_nextStep)
            visitor.endVisitRef(Constants.ref_nextStep)
        }
        visitor.endVisitElem(this)
    }

    /**
     * The generated id is the only attribute this element reports.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
    }


    override fun metaClassName(): String {
        return Constants.org_garnodex_SequentialStep
    }
}
