/*
 * Represents a model element with three attributes (a primitive type, a target node name and an
 * untyped ref) plus a generated identifier, wired into the container framework it extends. Each
 * public setter delegates to a private internal_ method that refuses writes on a read-only
 * element, ignores unchanged values and fires a SET event carrying the element's path from before
 * the change. reflexiveMutator routes generic updates by attribute name into those same internal_
 * methods, optionally without events. Changing the identifier also clears the key and path caches
 * and asks the parent to re-index this element.
 */
package org.garnodex.impl

import java.util.Date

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
import org.garnodex.AdaptationPrimitive

/**
 * Overrides the container bookkeeping declared by KMFContainerImpl; of these fields, this class
 * itself only writes key_cache and path_cache.
 */
class AdaptationPrimitiveImpl() : KMFContainerImpl, AdaptationPrimitive {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    /**
     * Both caches are reset when the generated ID changes, because key_cache holds that ID and
     * internalGetKey refills it lazily on the next call.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Deletion is delegated entirely to the stored unset command, so an element without one is
     * left as it is.
     */
    override fun delete() {

        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }

    }

    override fun getPrimitiveType(): String? {

        return primitiveType
    }

    private var primitiveType: String? = Constants.STRING_DEFAULTVAL

    override fun setPrimitiveType(iP: String?) {
        internal_primitiveType(iP)
    }

    /**
     * The path is captured before assignment so listeners learn where the element was; fireEvents
     * is false only when reflexiveMutator is asked to apply a value silently.
     */
    private fun internal_primitiveType(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getPrimitiveType()) {
            val oldPath = path()

            val kmf_previousVal = primitiveType
            primitiveType = iP
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_primitiveType, getPrimitiveType(), kmf_previousVal))
            }

        }
    }

    override fun getTargetNodeName(): String? {

        return targetNodeName
    }

    private var targetNodeName: String? = Constants.STRING_DEFAULTVAL

    override fun setTargetNodeName(iP: String?) {
        internal_targetNodeName(iP)
    }

    /**
     * Same read-only check, change test and event as the primitive type setter, for the target
     * node name attribute.
     */
    private fun internal_targetNodeName(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getTargetNodeName()) {
            val oldPath = path()

            val kmf_previousVal = targetNodeName
            targetNodeName = iP
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_targetNodeName, getTargetNodeName(), kmf_previousVal))
            }

        }
    }

    override fun getRef(): Any? {

        return ref
    }

    private var ref: Any? = null

    override fun setRef(iP: Any?) {
        internal_ref(iP)
    }

    /**
     * The change test uses !=, so an equal but distinct object counts as unchanged and fires no
     * event.
     */
    private fun internal_ref(iP: Any?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (iP != getRef()) {
            val oldPath = path()

            val kmf_previousVal = ref
            ref = iP
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_ref, getRef(), kmf_previousVal))
            }

        }
    }

    override fun getGenerated_KMF_ID(): String? {

        return generated_KMF_ID
    }

    override fun setGenerated_KMF_ID(iP: String?) {
        internal_generated_KMF_ID(iP)
    }

    /**
     * Order matters here: the old key, parent and reference name are read before the ID is
     * replaced, because the parent re-indexes this child under oldId, and the caches are cleared
     * first so later calls to internalGetKey and path() see the new ID.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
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
                // Assumes a contained element always has a reference name in its parent; a null
                // name throws here.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                // Unlike the SET event, this event carries the recomputed path as its new value
                // and no previous value.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null))
            }

            // Runs the cache-clearing visitor over this element after re-indexing.
            visit(cleanCacheVisitor, true, true, false)

        }
    }

    /**
     * Defaults to the hash code followed by the current epoch milliseconds as text, e.g. hash
     * 12345 and time 999 give "12345999".
     */
    private var generated_KMF_ID: String? = ("" + hashCode()) + Date().getTime()

    /**
     * Dispatches on the attribute name; for the string attributes a non-String value becomes null
     * via as?, mutationType is only used in the error text, and an unknown name throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_primitiveType -> {
                internal_primitiveType((value as? String), fireEvents)
            }
            Constants.att_targetNodeName -> {
                internal_targetNodeName((value as? String), fireEvents)
            }
            Constants.att_ref -> {
                internal_ref(value.toString(), fireEvents)
            }
            Constants.att_generated_KMF_ID -> {
                internal_generated_KMF_ID((value as? String), fireEvents)
            }
            else -> throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * Computes the key once from the generated ID and reuses it until the ID setter clears
     * key_cache.
     */
    override fun internalGetKey(): String? {

        if (key_cache != null) {
            return key_cache
        }
        key_cache = getGenerated_KMF_ID()
        return key_cache
    }

    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {
        }

        return null
    }

    /**
     * Parses relation[id]/subquery: for "rel[abc]/x" relationName is "rel", queryID is "abc", the
     * remainder starts at 3+3+2=8 giving "/x", and the slash is stripped to "x"; an id wrapped in
     * braces adds two more skipped characters.
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected: MutableList<Any?> = ArrayList<Any?>()
        try {
            val firstSepIndex = query.indexOf('[')
            var queryID: String = ""
            var extraReadChar = 2
            val relationName = query.substring(0, query.indexOf('['))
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
            when (relationName) {
                Constants.KMFQL_CONTAINED -> {
                    val subResult: Collection<Any?> = ArrayList<Any?>()
                    if (subquery != "") {
                        for (subObj in subResult) {
                            collected.addAll((subObj as KMFContainer).selectByQuery(subquery))
                        }

                    } else {
                        collected.addAll(subResult)
                    }

                }
            }
        } catch(e: Exception) {
            // a malformed query yields what was collected so far
        }

        return collected.filterNotNull()
    }

    /**
     * This element has no references to descend into, so only itself is reported regardless of the
     * flags.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Passes raw values, nulls included, in the order ref, target node name, primitive type, ID.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(getRef(), Constants.att_ref, this)
        visitor.visit(getTargetNodeName(), Constants.att_targetNodeName, this)
        visitor.visit(getPrimitiveType(), Constants.att_primitiveType, this)
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
    }

    override fun metaClassName(): String {
        return Constants.org_garnodex_AdaptationPrimitive
    }

}
