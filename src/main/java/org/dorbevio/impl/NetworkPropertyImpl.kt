/*
 * Implements a model element with two string attributes, name and value, that sits in a container
 * tree and reports changes to listeners. Both setters refuse changes on read-only elements, ignore
 * values equal to the current one, and fire a SET event carrying the old path and the previous
 * value. Changing name also drops the cached path and key, asks the former parent to re-index this
 * element under its old key, fires a RENEW_INDEX event with the new path, and runs
 * cleanCacheVisitor. reflexiveMutator reaches the same setters by attribute name, and most tree,
 * listener and trace behaviour is forwarded to KMFContainerImpl.
 */
package org.dorbevio.impl

import org.dorbevio.NetworkProperty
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
 * KMFContainerImpl is named without a constructor call, so it is an interface; the overridden
 * properties below give its default methods their storage.
 */
class NetworkPropertyImpl : KMFContainerImpl, NetworkProperty {

    override var internal_eContainer: KMFContainer? = null

    override var internal_containmentRefName: String? = null

    override var internal_unsetCmd: RemoveFromContainerCommand? = null

    override var internal_readOnlyElem: Boolean = false

    override var internal_recursive_readOnlyElem: Boolean = false

    override var internal_modelElementListeners: List<ModelElementListener>? = null

    override var internal_modelTreeListeners: List<ModelElementListener>? = null

    /**
     * Both caches are cleared whenever name changes, because the key is built from name.
     */
    override var path_cache: String? = null

    override var key_cache: String? = null

    /**
     * Does nothing while no removal command is held; otherwise runs that command.
     */
    override fun delete() {
        internal_unsetCmd.let {
            if (it != null) {
                it.run()
            }
        }
    }

    private var nameValue: String? = Constants.STRING_DEFAULTVAL

    override var name: String?
        get() = nameValue
        set(iP: String?) = internal_name(iP, true)

    /**
     * fireEvents lets reflexiveMutator apply a change without notifying listeners, while the
     * public setter always passes true.
     */
    private fun internal_name(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            // Kotlin's == on nullable strings means setting null over null is also skipped, so no
            // event fires.
            if (iP != name) {
                // The old path and key are read before the caches are cleared, because the parent
                // indexes this element by the old key and the events report the old path.
                val oldPath = path()
                val oldId = internalGetKey()
                path_cache = null
                key_cache = null
                val previousParent = eContainer()
                val previousRefNameInParent = getRefInParent()
                val kmf_previousVal = nameValue

                nameValue = iP

                if (fireEvents) {
                    fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, name, kmf_previousVal))
                }
                if (previousParent != null) {
                    // Asks the former parent to re-index this element under its ref name; the !!
                    // throws a NullPointerException when the element has a parent but no ref name.
                    previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
                }
                if (fireEvents) {
                    // The RENEW_INDEX event carries the recomputed path as its new value and null
                    // as the previous one.
                    fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null))
                }
                // visit here reaches only this element, so the cache visitor touches nothing below
                // it.
                visit(cleanCacheVisitor, true, true, false)
            }
        }
    }

    private var valueField: String? = Constants.STRING_DEFAULTVAL

    override var value: String?
        get() = valueField
        set(iP: String?) = internal_value(iP, true)

    /**
     * value is not part of the key, so unlike internal_name this neither clears caches nor
     * re-indexes in the parent.
     */
    private fun internal_value(iP: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            if (iP != value) {
                val oldPath = path()

                val kmf_previousVal = valueField
                valueField = iP

                if (fireEvents) {
                    fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_value, value, kmf_previousVal))
                }
            }
        }
    }

    /**
     * mutationType only appears in the error message; every accepted call is treated as a set.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        when (refName) {
            Constants.att_name -> {
                // as? turns a non-String argument into null, which then sets the attribute to null
                // instead of failing.
                internal_name(value as? String, fireEvents)
            }
            Constants.att_value -> {
                internal_value(value as? String, fireEvents)
            }
            else -> {
                // Any ref name other than the two attributes throws.
                throw Exception("Can reflexively $mutationType for $refName on $this")
            }
        }
    }

    override fun internalGetKey(): String? {
        val cache = key_cache
        if (cache != null) {
            return cache
        } else {
            // The key repeats name around a slash, so name "eth0" gives "eth0/eth0", and a null
            // name gives "null/null" through string concatenation.
            val res = name + "/" + name
            key_cache = res
            return res
        }
    }

    /**
     * With no cases in the when, every call returns null.
     */
    override fun findByID(relationName: String, idP: String): KMFContainer? {
        when (relationName) {

            else -> {
            }
        }
        return null
    }

    /**
     * Parses "rel[id]/rest" or "rel[{id}]/rest"; for "r[a]/s" the subquery starts at 1+1+2=4,
     * giving "/s", and for "r[{a}]/s" at 1+1+4=6, also giving "/s", before the leading slash is
     * stripped to "s".
     */
    override fun selectByQuery(query: String): List<Any> {
        val collected = ArrayList<Any>()
        try {
            val firstSepIndex = query.indexOf('[')
            var id = ""
            var extraReadChar = 2
            // A query without '[' makes substring(0, -1) throw, which the catch below turns into
            // an empty result.
            val relationName: String = query.substring(0, query.indexOf('['))
            if (query.indexOf('{') == firstSepIndex + 1) {
                // hierarchical query
                id = query.substring(query.indexOf('{') + 1, query.indexOf('}'))
                extraReadChar += 2
            } else {
                // regular query
                id = query.substring(query.indexOf('[') + 1, query.indexOf(']'))
            }
            // RECURSION QUERY
            var subquery = query.substring(relationName.length + id.length + extraReadChar, query.length)
            if (subquery.indexOf('/') != -1) {
                // CONTINUE TO RECURS
                subquery = subquery.substring(subquery.indexOf('/') + 1, subquery.length)
            }

            when (relationName) {
                Constants.KMFQL_CONTAINED -> {
                    // subResult is a fresh empty list, so neither branch adds anything to
                    // collected.
                    val subResult: Collection<Any> = ArrayList<Any>()
                    if (subquery != "") {
                        subResult.forEach {
                            el ->
                            collected.addAll((el as KMFContainer).selectByQuery(subquery))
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
     * The recursion flags are ignored; only begin and end callbacks for this element are issued.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    /**
     * Reports both attributes to the visitor in a fixed order, name first.
     */
    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        visitor.visit(name, Constants.att_name, this)
        visitor.visit(value, Constants.att_value, this)
    }

    override fun metaClassName(): String {
        return Constants.org_dorbevio_NetworkProperty
    }

    /**
     * Each of these overrides forwards to KMFContainerImpl's default through a qualified super
     * call, which names the supertype whose implementation is used.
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

    /**
     * Stores the new parent, the removal command later run by delete, and the ref name read by
     * getRefInParent.
     */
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
     * internal_name calls this before clearing path_cache and again afterwards, so the two events
     * carry the old and the new path.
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

    override fun createTraces(container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, fireEvents: Boolean): List<Any?> {
        return super<KMFContainerImpl>.createTraces(container, recursive, containedReference, nonContainedReference, fireEvents)
    }

    /**
     * recursive and containedReference are passed through unchanged to KMFContainerImpl.
     */
    override fun toTraces(recursive: Boolean, containedReference: Boolean): List<Any?> {
        return super<KMFContainerImpl>.toTraces(recursive, containedReference)
    }

}
