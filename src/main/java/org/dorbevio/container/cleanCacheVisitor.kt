package org.dorbevio.container

import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.util.ModelVisitor

/**
 * Clears the cached path and key of each element it reaches, after a key or a container changed
 * the paths below an element.
 */
object cleanCacheVisitor : ModelVisitor() {

    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        val impl = elem as KMFContainerImpl
        impl.path_cache = null
        impl.key_cache = null
    }

}
