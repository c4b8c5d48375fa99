/*
 * Implements the deploy unit element on KMFContainerImpl, with the generated id as its one
 * attribute and key. Setting the id, directly or through reflexiveMutator, goes through
 * internal_generated_KMF_ID, which fires events when asked, asks any container to re-index this
 * element under the new key and clears caches. internalGetKey then caches the id in key_cache
 * until the next change. delete hands removal to the command its container recorded, and visits
 * report only the element itself and its id.
 */
package org.dorbevio.impl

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
import org.dorbevio.DeployUnit

/**
 * A deploy unit, referred to by channel and node types. It holds no relation; its key is its generated_KMF_ID.
 */
class DeployUnitImpl() : KMFContainerImpl, DeployUnit {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    /**
     * Stays null until a container takes this element in, so delete on an element that was never
     * contained does nothing.
     */
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    /**
     * Both caches are cleared when the id changes and by cleanCacheVisitor; key_cache is filled
     * lazily by internalGetKey.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    /**
     * Removal is left wholly to the recorded command, which calls the container's reflexiveMutator
     * with setOpposite and fireEvents both true.
     */
    override fun delete() {
        if (internal_unsetCmd != null) {
            internal_unsetCmd!!.run()
        }
    }

    override fun getGenerated_KMF_ID(): String? {
        return generated_KMF_ID
    }

    override fun setGenerated_KMF_ID(iP: String?) {
        internal_generated_KMF_ID(iP)
    }

    /**
     * The id is the key, so a change renews the parent's index and the cached paths below, as in
     * AdaptationPrimitiveImpl.
     */
    private fun internal_generated_KMF_ID(iP: String?, fireEvents: Boolean = true) {
        // The read-only check runs before the comparison, so even setting the current id again on
        // a read-only element throws.
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Equal values, null to null included, return at once with no event and no re-index.
        if (iP != getGenerated_KMF_ID()) {
            val oldPath = path()
            // The old key must be read before key_cache is cleared; afterwards internalGetKey
            // would give the new id and the container could not find the entry to move.
            val oldId = internalGetKey()
            path_cache = null
            key_cache = null
            val previousParent = eContainer()
            val previousRefNameInParent = getRefInParent()
            val kmf_previousVal = generated_KMF_ID
            generated_KMF_ID = iP
            if (fireEvents) {
                // The SET event uses the path from before the change as its source and carries the
                // new id and the previous one.
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, getGenerated_KMF_ID(), kmf_previousVal))
            }
            if (previousParent != null) {
                // The old key with both flags false lets the container move this element from
                // oldId to its new key without firing events of its own.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            if (fireEvents) {
                // Source is still the old path while the value is the new path(), so a listener
                // can follow the move.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null))
            }
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    /**
     * Default id is the decimal hashCode followed by the current epoch milliseconds.
     */
    private var generated_KMF_ID: String? = ("" + hashCode()) + Date().getTime()

    /**
     * mutationType and setOpposite are not read: any action on the id name sets it, and a
     * non-String value such as the Int 42 becomes null through as?, clearing the id.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_generated_KMF_ID -> {
                internal_generated_KMF_ID((value as? String), fireEvents)
            }
            else -> throw Exception("Can reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    override fun internalGetKey(): String? {
        // A null id caches nothing, so each call reads the id again and returns null; a non-null
        // id such as "a1" is returned from the cache until the id changes.
        if (key_cache != null) {
            return key_cache
        }
        key_cache = getGenerated_KMF_ID()
        return key_cache
    }

    /**
     * With no relation, every name and id gives null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        return null
    }

    /**
     * Only "contained[...]" is known here, and this type contains nothing, so the result is empty
     * for every query.
     */
    override fun selectByQuery(query: String): List<Any> {
        return ArrayList<Any>()
    }

    /**
     * The flags are not read; with nothing to descend into, visitor.visit is never called and only
     * the begin/end pair runs, which leaves the visitor's depth as it was.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        // The id is the only attribute reported.
        visitor.visit(getGenerated_KMF_ID(), Constants.att_generated_KMF_ID, this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_DeployUnit
    }

}
