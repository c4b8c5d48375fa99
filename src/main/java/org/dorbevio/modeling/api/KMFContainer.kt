package org.dorbevio.modeling.api

import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor

/**
 * A model element: its container, its path, look-ups and queries by key, visits, listeners,
 * read-only state, comparison and traces.
 */
interface KMFContainer {

    fun eContainer(): KMFContainer?

    /**
     * The name of the containment reference that holds this element, or null at the root.
     */
    fun getRefInParent(): String?

    fun isReadOnly(): Boolean
    fun isRecursiveReadOnly(): Boolean
    fun setInternalReadOnly()
    fun setRecursiveReadOnly()

    /**
     * Detaches this element from its container and drops its references.
     */
    fun delete()

    fun metaClassName(): String

    /**
     * Sets, adds or removes by the name of an attribute or reference; an unknown name or action
     * throws.
     */
    fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean)

    /**
     * The path from the root, refName[key] segments joined by '/'; the root's is "".
     */
    fun path(): String?

    fun findByID(relationName: String, idP: String): KMFContainer?
    fun findByPath(path: String): KMFContainer?
    fun findByPath(path: String, type: Class<*>): Any?
    fun selectByQuery(query: String): List<Any>

    fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean)
    fun visitAttributes(visitor: ModelAttributeVisitor)

    fun addModelElementListener(listener: ModelElementListener)
    fun removeModelElementListener(listener: ModelElementListener)
    fun removeAllModelElementListeners()
    fun addModelTreeListener(listener: ModelElementListener)
    fun removeModelTreeListener(listener: ModelElementListener)
    fun removeAllModelTreeListeners()

    fun modelEquals(container: KMFContainer): Boolean
    fun deepModelEquals(container: KMFContainer): Boolean

    /**
     * The ModelEvents that make this element equal container; fired on this element too when
     * fireEvents is true.
     */
    fun createTraces(container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, fireEvents: Boolean): List<Any?>

    /**
     * The ModelEvents that rebuild this element.
     */
    fun toTraces(recursive: Boolean, containedReference: Boolean): List<Any?>

}
