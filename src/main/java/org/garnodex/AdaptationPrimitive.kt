package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

/**
 * One primitive of an adaptation plan: its type, the node it targets and the element it refers
 * to. Keyed by its generated id.
 */
interface AdaptationPrimitive : KMFContainer {

    fun getPrimitiveType(): String?
    fun setPrimitiveType(iP: String?)
    fun getTargetNodeName(): String?
    fun setTargetNodeName(iP: String?)
    fun getRef(): Any?
    fun setRef(iP: Any?)
    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)

}
