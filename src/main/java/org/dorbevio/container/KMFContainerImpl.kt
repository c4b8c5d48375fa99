/*
 * Supplies default bodies for model elements over state each class must declare. setEContainer
 * records the container; path() then joins relation[key] segments from the root down and caches
 * them, and findByPath walks such a chain back through findByID. A changed container or key must
 * clear the cached paths and keys below, which setEContainer does. Events reach the element's
 * listeners, then tree listeners up to the root. Comparison and traces read attributes and
 * references through the visitors into maps by reference name, then key.
 */
package org.dorbevio.container

import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.events.ModelElementListener
import org.dorbevio.modeling.api.events.ModelEvent
import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType
import org.dorbevio.modeling.api.util.ModelAttributeVisitor
import org.dorbevio.modeling.api.util.ModelVisitor

/**
 * The behaviour every model element shares. It is an interface, so each element class holds the
 * state declared here and inherits the bodies: containment, paths, look-up by path, listeners,
 * read-only state, visits, comparison and traces.
 */
interface KMFContainerImpl : KMFContainer {

    /**
     * Listener lists are null while empty; the path and key caches are null until first computed
     * or after being cleared.
     */
    var internal_eContainer: KMFContainer?
    var internal_containmentRefName: String?
    var internal_unsetCmd: RemoveFromContainerCommand?
    var internal_readOnlyElem: Boolean
    var internal_recursive_readOnlyElem: Boolean
    /**
     * Each add or remove assigns a new list instead of changing the old one, so a forEach already
     * running keeps its own snapshot.
     */
    var internal_modelElementListeners: List<ModelElementListener>?
    var internal_modelTreeListeners: List<ModelElementListener>?
    var path_cache: String?
    var key_cache: String?

    /**
     * The key this element is held under in its container's index and named by in paths.
     */
    fun internalGetKey(): String?

    override fun eContainer(): KMFContainer? {
        return internal_eContainer
    }

    override fun getRefInParent(): String? {
        return internal_containmentRefName
    }

    /**
     * Records the container, the command that removes this element from it and the reference that
     * holds it; the cached paths at and below this element are dropped. An element taken in by
     * another container is first removed from the one that held it.
     */
    fun setEContainer(container: KMFContainer?, command: RemoveFromContainerCommand?, containmentRefName: String?) {
        // Joining a different container first runs the old unset command so the former container
        // lets go of this element; a null container or the same one skips it.
        if (container != null && container != internal_eContainer) {
            internal_unsetCmd?.run()
        }
        internal_eContainer = container
        internal_unsetCmd = command
        internal_containmentRefName = containmentRefName
        // The path hangs on the container and reference, so this cache and those of every
        // contained descendant (recursive walk, contained references only) are cleared.
        path_cache = null
        visit(cleanCacheVisitor, true, true, false)
    }

    override fun isReadOnly(): Boolean {
        return internal_readOnlyElem
    }

    override fun isRecursiveReadOnly(): Boolean {
        return internal_recursive_readOnlyElem
    }

    override fun setInternalReadOnly() {
        internal_readOnlyElem = true
    }

    fun setInternalRecursiveReadOnly() {
        internal_recursive_readOnlyElem = true
        setInternalReadOnly()
    }

    /**
     * Makes this element and every element it contains read-only.
     */
    override fun setRecursiveReadOnly() {
        // An element already marked recursively read-only returns at once without walking its
        // contents.
        if (isRecursiveReadOnly()) {
            return
        }
        setInternalRecursiveReadOnly()
        visit(recursiveReadOnlyVisitor, true, true, false)
    }

    /**
     * Tells the element listeners, then the tree listeners of this element and of its containers.
     */
    fun fireModelEvent(event: ModelEvent) {
        internal_modelElementListeners?.forEach { it.elementChanged(event) }
        fireModelEventOnTree(event)
    }

    fun fireModelEventOnTree(event: ModelEvent) {
        // The same event climbs every container that is a KMFContainerImpl, so a tree listener on
        // the root hears changes anywhere below; element listeners of the containers are not
        // called.
        internal_modelTreeListeners?.forEach { it.elementChanged(event) }
        (eContainer() as? KMFContainerImpl)?.fireModelEventOnTree(event)
    }

    override fun addModelElementListener(listener: ModelElementListener) {
        // A listener added twice is called twice; minus removes one occurrence, and removing from
        // a null list leaves it null.
        internal_modelElementListeners = (internal_modelElementListeners ?: emptyList()) + listener
    }

    override fun removeModelElementListener(listener: ModelElementListener) {
        internal_modelElementListeners = internal_modelElementListeners?.minus(listener)
    }

    override fun removeAllModelElementListeners() {
        internal_modelElementListeners = null
    }

    override fun addModelTreeListener(listener: ModelElementListener) {
        internal_modelTreeListeners = (internal_modelTreeListeners ?: emptyList()) + listener
    }

    override fun removeModelTreeListener(listener: ModelElementListener) {
        internal_modelTreeListeners = internal_modelTreeListeners?.minus(listener)
    }

    override fun removeAllModelTreeListeners() {
        internal_modelTreeListeners = null
    }

    /**
     * Hands a referenced element to the visitor and, when recursive, visits into it once per walk.
     */
    fun internal_visit(visitor: ModelVisitor, container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        // A null target is skipped; this element is passed as the parent, and alreadyVisited keeps
        // a shared target from being walked into again.
        if (container != null) {
            visitor.visit(container, refName, this)
            if (recursive && !visitor.alreadyVisited(container)) {
                container.visit(visitor, recursive, containedReference, nonContainedReference)
            }
        }
    }

    /**
     * Example: a root with an empty path holding an element in nodes under key n1 gives nodes[n1];
     * its child in components under c1 gives nodes[n1]/components[c1]; no container gives the
     * empty string.
     */
    override fun path(): String? {
        val cached = path_cache
        if (cached != null) {
            return cached
        }
        val container = eContainer()
        var result = ""
        if (container != null) {
            val parentPath = container.path()
            val segment = getRefInParent() + "[" + internalGetKey() + "]"
            result = if (parentPath.isNullOrEmpty()) segment else "$parentPath/$segment"
        }
        path_cache = result
        return result
    }

    /**
     * Follows a path made by path(), one relation[key] or relation[{key}] segment at a time.
     */
    override fun findByPath(path: String): KMFContainer? {
        if (path == "") {
            return this
        }
        val open = path.indexOf('[')
        if (open == -1) {
            return null
        }
        // The braced form ends at '}' so a key may hold ']'. Trace of nodes[{a]b}]/x[1]: open 5,
        // close 10, id a]b, rest x[1] after dropping the slash.
        val braced = path.startsWith("{", open + 1)
        val close = if (braced) path.indexOf('}', open) else path.indexOf(']', open)
        if (close == -1) {
            return null
        }
        val id = path.substring(if (braced) open + 2 else open + 1, close)
        // minOf keeps the cut inside the string when '}' is the last character, as in a[{k}, which
        // leaves an empty rest.
        val rest = path.substring(minOf(path.length, close + (if (braced) 2 else 1))).removePrefix("/")
        // The relation name is the text before '['; a missing element at any step makes the whole
        // lookup null.
        val found = findByID(path.substring(0, open), id) ?: return null
        return found.findByPath(rest)
    }

    override fun findByPath(path: String, type: Class<*>): Any? {
        val found = findByPath(path)
        return if (type.isInstance(found)) found else null
    }

    override fun modelEquals(container: KMFContainer): Boolean {
        // Map equality ignores order; references are not compared here.
        return metaClassName() == container.metaClassName() && attributesOf(this) == attributesOf(container)
    }

    override fun deepModelEquals(container: KMFContainer): Boolean {
        if (!modelEquals(container)) {
            return false
        }
        // Only contained references are compared: both sides must use the same reference names and
        // keys, and targets with equal keys must be deeply equal in turn.
        val mine = referencesOf(this, true)
        val theirs = referencesOf(container, true)
        return mine.keys == theirs.keys && mine.all { (refName, targets) ->
            val others = theirs.getValue(refName)
            targets.keys == others.keys && targets.all { (key, target) -> target.deepModelEquals(others.getValue(key)) }
        }
    }

    /**
     * A SET per attribute, an ADD per non-contained target, an ADD per contained target only when
     * containedReference, then the children's traces when recursive, whatever containedReference
     * is.
     */
    override fun toTraces(recursive: Boolean, containedReference: Boolean): List<Any?> {
        val traces = ArrayList<Any?>()
        val path = path()
        for ((name, value) in attributesOf(this)) {
            traces.add(ModelEvent(path, ActionType.SET, ElementAttributeType.ATTRIBUTE, name, value, null))
        }
        for ((refName, targets) in referencesOf(this, false)) {
            targets.values.forEach { traces.add(ModelEvent(path, ActionType.ADD, ElementAttributeType.REFERENCE, refName, it, null)) }
        }
        val contained = referencesOf(this, true)
        if (containedReference) {
            for ((refName, targets) in contained) {
                targets.values.forEach { traces.add(ModelEvent(path, ActionType.ADD, ElementAttributeType.CONTAINMENT, refName, it, null)) }
            }
        }
        if (recursive) {
            contained.values.forEach { targets -> targets.values.forEach { traces.addAll(it.toTraces(recursive, containedReference)) } }
        }
        return traces
    }

    override fun createTraces(container: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, fireEvents: Boolean): List<Any?> {
        val traces = ArrayList<Any?>()
        if (container == null) {
            return traces
        }
        val path = path()
        val theirAttributes = attributesOf(container)
        // Each SET carries the other element's value as the new one and this element's as the
        // previous, turning this into the other; attributes only the other has are not reported.
        for ((name, value) in attributesOf(this)) {
            if (value != theirAttributes[name]) {
                traces.add(ModelEvent(path, ActionType.SET, ElementAttributeType.ATTRIBUTE, name, theirAttributes[name], value))
            }
        }
        val mine = referencesOf(this, true)
        val theirs = referencesOf(container, true)
        if (containedReference) {
            traces.addAll(referenceTraces(path, mine, theirs, ElementAttributeType.CONTAINMENT))
        }
        if (nonContainedReference) {
            traces.addAll(referenceTraces(path, referencesOf(this, false), referencesOf(container, false), ElementAttributeType.REFERENCE))
        }
        // Only this level's traces are fired here; each recursive call fires its own. Every entry
        // so far is a ModelEvent.
        if (fireEvents) {
            traces.forEach { fireModelEvent(it as ModelEvent) }
        }
        if (recursive) {
            for ((refName, targets) in mine) {
                for ((key, target) in targets) {
                    // Children are paired by reference name and key; one present on only one side
                    // was already reported as ADD or REMOVE and is not descended into.
                    val other = theirs[refName]?.get(key) ?: continue
                    traces.addAll(target.createTraces(other, recursive, containedReference, nonContainedReference, fireEvents))
                }
            }
        }
        return traces
    }

}

/**
 * Sets every element of a containment walk read-only, for setRecursiveReadOnly.
 */
private object recursiveReadOnlyVisitor : ModelVisitor() {

    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        (elem as KMFContainerImpl).setInternalRecursiveReadOnly()
    }

}

/**
 * The attributes of elem by name, in the order visitAttributes gives them.
 */
private fun attributesOf(elem: KMFContainer): Map<String, Any?> {
    val values = LinkedHashMap<String, Any?>()
    elem.visitAttributes(object : ModelAttributeVisitor {
        override fun visit(value: Any?, name: String, parent: KMFContainer) {
            values[name] = value
        }
    })
    return values
}

/**
 * The elements elem holds through its contained, or else its non-contained, references: by
 * reference name, then by key.
 */
private fun referencesOf(elem: KMFContainer, contained: Boolean): Map<String, Map<String, KMFContainer>> {
    // Only direct targets are collected; a null key becomes the text null, and two targets with
    // the same key in one reference keep only the last.
    val targets = LinkedHashMap<String, LinkedHashMap<String, KMFContainer>>()
    elem.visit(object : ModelVisitor() {
        override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
            targets.getOrPut(refNameInParent) { LinkedHashMap() }[(elem as KMFContainerImpl).internalGetKey().toString()] = elem
        }
    }, false, contained, !contained)
    return targets
}

/**
 * An ADD for each target that only theirs holds and a REMOVE for each that only mine holds.
 */
private fun referenceTraces(path: String?, mine: Map<String, Map<String, KMFContainer>>, theirs: Map<String, Map<String, KMFContainer>>, kind: ElementAttributeType): List<ModelEvent> {
    // Example: mine nodes {a, b} and theirs nodes {b, c} give ADD c then REMOVE a; all ADDs come
    // before all REMOVEs.
    val traces = ArrayList<ModelEvent>()
    for ((refName, targets) in theirs) {
        targets.filterKeys { mine[refName]?.containsKey(it) != true }.values.forEach { traces.add(ModelEvent(path, ActionType.ADD, kind, refName, it, null)) }
    }
    for ((refName, targets) in mine) {
        targets.filterKeys { theirs[refName]?.containsKey(it) != true }.values.forEach { traces.add(ModelEvent(path, ActionType.REMOVE, kind, refName, it, null)) }
    }
    return traces
}
