package org.dorbevio.modeling.api.util

import java.util.IdentityHashMap
import org.dorbevio.modeling.api.KMFContainer

/**
 * Walks elements through KMFContainer.visit. Each element reached through a reference is handed to
 * visit; a recursive walk then visits into it, but only once per walk, so references that form a
 * cycle end. What one walk records is dropped when its outermost element ends, so one visitor can
 * serve many walks. An override of beginVisitElem or endVisitElem calls super.
 */
abstract class ModelVisitor {

    private val descended = IdentityHashMap<KMFContainer, Boolean>()
    private var depth = 0

    open fun beginVisitElem(elem: KMFContainer) {
        depth++
        descended[elem] = true
    }

    open fun endVisitElem(elem: KMFContainer) {
        depth--
        if (depth == 0) {
            descended.clear()
        }
    }

    /**
     * Called before the elements of one reference are walked; a visitor that needs it overrides it.
     */
    open fun beginVisitRef(refName: String, refType: String) {
    }

    /**
     * Called after the elements of one reference are walked.
     */
    open fun endVisitRef(refName: String) {
    }

    /**
     * True when the current walk has already visited into elem.
     */
    fun alreadyVisited(elem: KMFContainer): Boolean {
        return descended.containsKey(elem)
    }

    abstract fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer)

}
