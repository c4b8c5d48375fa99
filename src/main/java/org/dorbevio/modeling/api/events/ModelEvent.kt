package org.dorbevio.modeling.api.events

import org.dorbevio.modeling.api.util.ActionType
import org.dorbevio.modeling.api.util.ElementAttributeType

/**
 * One change of an element: the element's path, what kind of change, on what kind of feature,
 * the feature's name, and its new and previous values. Traces are events too.
 */
data class ModelEvent(
        val sourcePath: String?,
        val type: ActionType,
        val elementAttributeType: ElementAttributeType,
        val elementAttributeName: String,
        val value: Any?,
        val previousValue: Any?
)
