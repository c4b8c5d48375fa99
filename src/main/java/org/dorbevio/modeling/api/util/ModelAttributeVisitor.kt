package org.dorbevio.modeling.api.util

import org.dorbevio.modeling.api.KMFContainer

/**
 * Receives each attribute of an element from visitAttributes, with its value and name.
 */
interface ModelAttributeVisitor {

    fun visit(value: Any?, name: String, parent: KMFContainer)

}
