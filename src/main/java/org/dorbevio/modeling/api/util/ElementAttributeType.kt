package org.dorbevio.modeling.api.util

/**
 * What a ModelEvent changed: a plain attribute, a reference to an element held elsewhere, or a
 * containment, whose elements take this element as their container.
 */
enum class ElementAttributeType {
    ATTRIBUTE,
    REFERENCE,
    CONTAINMENT
}
