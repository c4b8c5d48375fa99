/*
 * Stores a model element that holds a keyed set of adaptation primitives, a single next-step
 * reference and a generated identifier that doubles as its key. Every public setter, adder and
 * remover checks read-only state and then calls an internal_* method that updates storage and
 * fires a ModelEvent. reflexiveMutator routes a reference name and an ActionType to those same
 * internal methods. internalGetKey caches the identifier in key_cache; changing the identifier
 * clears both caches, has the parent re-index this element and then visits with cleanCacheVisitor.
 * selectByQuery parses "relation[id]/rest" strings and recurses into the matched elements.
 */
package org.garnodex.impl

/**
 * The container bookkeeping fields below (container, reference name, unset command, read-only
 * flags, listeners, caches) are overrides that KMFContainerImpl and the Step interface read and
 * write.
 */
class StepImpl : org.dorbevio.container.KMFContainerImpl, org.garnodex.Step {

    override var internal_eContainer: org.dorbevio.modeling.api.KMFContainer? = null

    override var internal_containmentRefName: String? = null

    override var internal_unsetCmd: org.dorbevio.container.RemoveFromContainerCommand? = null

    override fun delete() {
        // Runs the stored removal command first, if one was set, so this element is detached from
        // its container before its own references are cleared.
        internal_unsetCmd?.run()
        // Clears the adaptations directly, so no REMOVE_ALL event fires; the next-step reset goes
        // through setNextStep, which throws on a read-only element and fires a SET event only if a
        // next step was set.
        _adaptations.clear();
        setNextStep(null)
    }

    override var internal_readOnlyElem: Boolean = false

    override var internal_recursive_readOnlyElem: Boolean = false

    override var internal_modelElementListeners: List<org.dorbevio.modeling.api.events.ModelElementListener>? = null

    override var internal_modelTreeListeners: List<org.dorbevio.modeling.api.events.ModelElementListener>? = null

    /**
     * The default identifier concatenates hashCode and the current time in milliseconds as decimal
     * text, for example hashCode 42 and time 1000 give "421000".
     */
    private var generated_KMF_ID_Value: String? = hashCode().toString() + java.util.Date().getTime().toString()

    override fun getGenerated_KMF_ID(): String? {
            return generated_KMF_ID_Value
        }
    override fun setGenerated_KMF_ID(iP: String?) {
            internal_generated_KMF_ID(iP, true)
        }

    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        // A read-only element rejects the change even when the new id equals the current one,
        // because this check runs before the comparison.
        if (isReadOnly()) {
            throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getGenerated_KMF_ID()) {
            // The old path and old key must be read before the caches are cleared and the value
            // replaced, because both are derived from the current id and are needed afterwards for
            // the event and the parent's re-index.
            var oldPath = path()
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = generated_KMF_ID_Value
            generated_KMF_ID_Value = iP
            if (fireEvents) {
                fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(oldPath, org.dorbevio.modeling.api.util.ActionType.SET, org.dorbevio.modeling.api.util.ElementAttributeType.ATTRIBUTE, org.dorbevio.util.Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal))
            }
            // the parent indexes this element by key, so it has to re-index it under the new id
            previousParent?.reflexiveMutator(org.dorbevio.modeling.api.util.ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            if (fireEvents) {
                fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(oldPath, org.dorbevio.modeling.api.util.ActionType.RENEW_INDEX, org.dorbevio.modeling.api.util.ElementAttributeType.ATTRIBUTE, org.dorbevio.util.Constants.att_generated_KMF_ID, path(), null))
            }
            // Walks this element and its contained references recursively with cleanCacheVisitor,
            // so caches built from the old id are also dropped below this element.
            visit(org.dorbevio.container.cleanCacheVisitor, true, true, false)
        }
    }

    override var path_cache: String? = null

    /**
     * Maps each adaptation's own key (internalGetKey) to the element, so every key occurs at most
     * once and lookups by id are direct; iteration follows hash order, not insertion order.
     */
    val _adaptations: java.util.HashMap<String, org.garnodex.AdaptationPrimitive> = java.util.HashMap<String, org.garnodex.AdaptationPrimitive>()

    override fun getAdaptations(): List<org.garnodex.AdaptationPrimitive> {
            // Builds a new list from the map values on each call, so changing the returned list
            // never alters this element.
            return _adaptations.values.toList()
        }
    override fun setAdaptations(adaptationsP: List<org.garnodex.AdaptationPrimitive>) {
            if (isReadOnly()) {
                throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
            }
            if (adaptationsP == null) {
                throw java.lang.IllegalArgumentException(org.dorbevio.util.Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
            }
            internal_adaptations(adaptationsP, true, true)
        }

    fun internal_adaptations(adaptationsP: List<org.garnodex.AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean) {
        // Replaces the whole content only when the new list differs from the current values; the
        // previous values are snapshotted first so the SET event can carry them.
        if (_adaptations.values != adaptationsP) {
            val kmf_previousVal = getAdaptations()
            _adaptations.clear()
            for (el in adaptationsP) {
                // Elements are keyed by their own key, so two entries with the same key leave only
                // the later one; a keyless element throws after the clear, leaving only the
                // elements put before it.
                val elKey = (el as org.dorbevio.container.KMFContainerImpl).internalGetKey()
                if (elKey == null) {
                    throw Exception(org.dorbevio.util.Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                } else {
                    _adaptations.put(elKey, el)
                }
            }
            if (fireEvents) {
                fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.SET, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_adaptations, adaptationsP, kmf_previousVal))
            }
        }
    }

    private fun doAddAdaptations(adaptationsP: org.garnodex.AdaptationPrimitive) {
        val _key_ = (adaptationsP as org.dorbevio.container.KMFContainerImpl).internalGetKey()
        // Null and empty keys are both rejected, because a blank key could not be told apart in
        // the keyed map.
        if (_key_ == null || _key_ == "") {
            throw Exception(org.dorbevio.util.Constants.EMPTY_KEY)
        }
        // An element whose key is already present is ignored rather than replacing the stored one,
        // yet the calling add method still fires its ADD event.
        if (!_adaptations.containsKey(_key_)) {
            _adaptations.put(_key_, adaptationsP)
        }
    }

    override fun addAdaptations(adaptationsP: org.garnodex.AdaptationPrimitive) {
        internal_addAdaptations(adaptationsP, true, true)
    }

    override fun addAllAdaptations(adaptationsP: List<org.garnodex.AdaptationPrimitive>) {
        internal_addAllAdaptations(adaptationsP, true, true)
    }

    private fun internal_addAdaptations(adaptationsP: org.garnodex.AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
        }
        doAddAdaptations(adaptationsP)
        if (fireEvents) {
            fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.ADD, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_adaptations, adaptationsP, null))
        }
    }

    private fun internal_addAllAdaptations(adaptationsP: List<org.garnodex.AdaptationPrimitive>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            for (el in adaptationsP) {
                doAddAdaptations(el)
            }
        } else {
            for (el in adaptationsP) {
                doAddAdaptations(el)
            }
        }
        if (fireEvents) {
            // One ADD_ALL event carries the whole input list, including any elements skipped
            // because their keys were already present.
            fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.ADD_ALL, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_adaptations, adaptationsP, null))
        }
    }

    override fun removeAdaptations(adaptationsP: org.garnodex.AdaptationPrimitive) {
        internal_removeAdaptations(adaptationsP, true, true)
    }

    override fun removeAllAdaptations() {
        internal_removeAllAdaptations(true, true)
    }

    private fun internal_removeAdaptations(adaptationsP: org.garnodex.AdaptationPrimitive, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
        }
        // Removal matches by key, not by identity, so a different object with the same key removes
        // the stored entry; the size check lets an empty map skip the cast and lookup.
        val containsKey = _adaptations.size != 0 && _adaptations.containsKey((adaptationsP as org.dorbevio.container.KMFContainerImpl).internalGetKey())
        if (containsKey) {
            _adaptations.remove((adaptationsP as org.dorbevio.container.KMFContainerImpl).internalGetKey())
            // The REMOVE event fires only when an entry was actually removed.
            if (fireEvents) {
                fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.REMOVE, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_adaptations, adaptationsP, null))
            }
        }
    }

    private fun internal_removeAllAdaptations(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
        }
        // The values are snapshotted before clearing so the REMOVE_ALL event can report the
        // removed elements.
        val temp_els = getAdaptations()
        _adaptations.clear()
        if (fireEvents) {
            fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.REMOVE_ALL, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_adaptations, temp_els, null))
        }
    }

    override var key_cache: String? = null

    override fun metaClassName(): String {
        return org.dorbevio.util.Constants.org_garnodex_Step
    }

    private var nextStep_Value: org.garnodex.Step? = null

    override fun getNextStep(): org.garnodex.Step? {
            return nextStep_Value
        }
    override fun setNextStep(nextStepP: org.garnodex.Step?) {
            if (isReadOnly()) {
                throw Exception(org.dorbevio.util.Constants.READ_ONLY_EXCEPTION)
            }
            internal_nextStep(nextStepP, true, true)
        }

    fun internal_nextStep(nextStepP: org.garnodex.Step?, setOpposite: Boolean, fireEvents: Boolean) {
        // Change is detected with equals; setting the same step again does nothing and fires no
        // event.
        if (nextStep_Value != nextStepP) {
            val kmf_previousVal: org.garnodex.Step? = nextStep_Value
            nextStep_Value = nextStepP
            if (fireEvents) {
                fireModelEvent(org.dorbevio.modeling.api.events.ModelEvent(path(), org.dorbevio.modeling.api.util.ActionType.SET, org.dorbevio.modeling.api.util.ElementAttributeType.REFERENCE, org.dorbevio.util.Constants.ref_nextStep, nextStepP, kmf_previousVal))
            }
        }
    }

    /**
     * Dispatches generic mutations by reference name, then by ActionType, to the same internal
     * methods the typed setters use, so events and key handling stay the same either way.
     */
    override fun reflexiveMutator(mutationType: org.dorbevio.modeling.api.util.ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        if (refName == org.dorbevio.util.Constants.att_generated_KMF_ID) {
            // The value is cast with as?, so a non-String value sets the id to null instead of
            // throwing.
            internal_generated_KMF_ID(value as? String, fireEvents)
        } else if (refName == org.dorbevio.util.Constants.ref_adaptations) {

            when (mutationType) {
                org.dorbevio.modeling.api.util.ActionType.ADD -> internal_addAdaptations(value as org.garnodex.AdaptationPrimitive, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.ADD_ALL -> internal_addAllAdaptations(value as List<org.garnodex.AdaptationPrimitive>, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.REMOVE -> internal_removeAdaptations(value as org.garnodex.AdaptationPrimitive, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.REMOVE_ALL -> internal_removeAllAdaptations(setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.RENEW_INDEX -> {
                    // value is the element's old key; move the element to its current key
                    if (_adaptations.size != 0 && _adaptations.containsKey(value)) {
                        var obj = _adaptations.get(value)
                        val objNewKey = (obj as org.dorbevio.container.KMFContainerImpl).internalGetKey()
                        if (objNewKey == null) {
                            throw java.lang.Exception("Key newed to null ${obj}")
                        } else {
                            _adaptations.remove(value)
                            _adaptations.put(objNewKey, obj)
                        }
                    }

                }
                else -> {
                    throw Exception(org.dorbevio.util.Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION +
                            mutationType)
                }
            }

        } else if (refName == org.dorbevio.util.Constants.ref_nextStep) {

            when (mutationType) {
                // SET and ADD both replace the single next step, and REMOVE clears it whatever
                // value is passed; RENEW_INDEX does nothing because this single reference is not
                // stored by key.
                org.dorbevio.modeling.api.util.ActionType.SET -> internal_nextStep(value as? org.garnodex.Step, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.REMOVE -> internal_nextStep(null, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.ADD -> internal_nextStep(value as? org.garnodex.Step, setOpposite, fireEvents)
                org.dorbevio.modeling.api.util.ActionType.RENEW_INDEX -> Unit
                else -> {
                    throw Exception(org.dorbevio.util.Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION +
                            mutationType)
                }
            }

        } else {
            throw Exception("Can reflexively ${mutationType} for ${refName} on ${this}")
        }
    }

    override fun internalGetKey(): String? {
        // The key is computed once and reused until key_cache is cleared, as
        // internal_generated_KMF_ID does; a null id leaves the cache null, so it is read again on
        // each call.
        if (key_cache == null) {
            key_cache = getGenerated_KMF_ID()
        }
        return key_cache
    }

    override fun findAdaptationsByID(key: String): org.garnodex.AdaptationPrimitive? {
        return _adaptations[key]
    }

    /**
     * Only the adaptations reference is looked up by key; nextStep is returned only when its own
     * key equals idP, and any other relation name gives null.
     */
    override fun findByID(relationName: String, idP: String): org.dorbevio.modeling.api.KMFContainer? {
        if (relationName == org.dorbevio.util.Constants.ref_adaptations) {
            return findAdaptationsByID(idP)
        } else if (relationName == org.dorbevio.util.Constants.ref_nextStep) {
            val objFound = getNextStep()
            if (objFound == null) {
                return null
            }
            // Compares the step's current key, not its identity, with the requested id.
            if ((objFound as org.dorbevio.container.KMFContainerImpl).internalGetKey() == idP) {
                return objFound
            }
            return null
        }
        return null
    }

    /**
     * Parses "relation[id]" or "relation[{id}]" followed by an optional "/subquery"; any parse or
     * cast exception, such as a missing '[', returns whatever has been collected so far.
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected = java.util.ArrayList<Any>()
        try {
            val firstSepIndex = query.indexOf('[')
            var queryID = ""
            var extraReadChar = 2
            // For "adaptations[abc]/x": relationName is "adaptations" (11 chars), queryID is
            // "abc", and substring(11+3+2=16) leaves "/x", which the slash step reduces to "x".
            val relationName = query.substring(0, query.indexOf('['))
            // Braces let the id contain ']' or '/': for "adaptations[{a/b}]" queryID is "a/b",
            // extraReadChar becomes 4, and substring(11+3+4=18) is "", so no subquery follows.
            if (query.indexOf('{') == (firstSepIndex + 1)) {
                queryID = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar += 2
            } else {
                queryID = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            var subquery = query.substring(relationName.length + queryID.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }
            if (relationName == org.dorbevio.util.Constants.ref_adaptations) {
                var subResult: MutableCollection<Any>? = null
                // An exact key match is tried first; only when it fails is
                // DorbevioResolverCacheInternal.filter applied to all adaptations with queryID.
                var tempObj = findAdaptationsByID(queryID)
                if (tempObj != null) {
                    subResult = java.util.ArrayList<Any>()
                    subResult.add(tempObj)
                }
                if (subResult == null) { subResult = org.dorbevio.impl.DorbevioResolverCacheInternal.filter(queryID, _adaptations.values) as MutableCollection<Any>
                }
                // A non-empty subquery is run on each matched element and their results are
                // merged; otherwise the matched elements themselves are returned.
                if (subquery != "") {
                    for (subObj in subResult) {
                        collected.addAll(((subObj) as org.garnodex.AdaptationPrimitive).selectByQuery(subquery))
                    }
                } else {
                    collected.addAll(subResult)
                }
                return collected
            } else if (relationName == org.dorbevio.util.Constants.ref_nextStep) {
                // The single next step is wrapped in a one-element collection so the same filter
                // helper used for collections can be applied to it.
                var subResult = org.dorbevio.impl.DorbevioResolverCacheInternal.filter(queryID, java.util.Collections.singleton(getNextStep()))
                collected.addAll(if (subquery != "") subResult.flatMap { (it as org.dorbevio.modeling.api.KMFContainer).selectByQuery(subquery) } else subResult)
                return collected
            } else if (relationName == org.dorbevio.util.Constants.KMFQL_CONTAINED) {
                var subResult: Collection<Any> = java.util.ArrayList<Any>()
                if (subquery != "") {
                    for (subObj in subResult) {
                        collected.addAll(((subObj) as org.dorbevio.modeling.api.KMFContainer).selectByQuery(subquery))
                    }
                } else {
                    collected.addAll(subResult)
                }
                return collected
            } else {
                return collected
            }
        } catch(e : Exception)    {
            return collected
        }
    }

    override fun visit(visitor: org.dorbevio.modeling.api.util.ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        // Elements are reported in begin/end pairs, and each reference's entries are nested
        // between beginVisitRef and endVisitRef.
        visitor.beginVisitElem(this)
        // Both references of this class are walked only when nonContainedReference is true; the
        // containedReference flag is just passed down to internal_visit.
        if (nonContainedReference) {
            visitor.beginVisitRef(org.dorbevio.util.Constants.ref_adaptations, org.dorbevio.util.Constants.org_garnodex_AdaptationPrimitive)
            for (key in _adaptations.keys) {
                internal_visit(visitor, _adaptations[key], recursive, containedReference, nonContainedReference, org.dorbevio.util.Constants.ref_adaptations)
            }
            visitor.endVisitRef(org.dorbevio.util.Constants.ref_adaptations)
            visitor.beginVisitRef(org.dorbevio.util.Constants.ref_nextStep, org.dorbevio.util.Constants.org_garnodex_Step)
            internal_visit(visitor, getNextStep(), recursive, containedReference, nonContainedReference, org.dorbevio.util.Constants.ref_nextStep)
            visitor.endVisitRef(org.dorbevio.util.Constants.ref_nextStep)
        }
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: org.dorbevio.modeling.api.util.ModelAttributeVisitor) {
        // Only the generated identifier is reported as an attribute, under its attribute-name
        // constant.
        visitor.visit(getGenerated_KMF_ID(), org.dorbevio.util.Constants.att_generated_KMF_ID, this)
    }

}
