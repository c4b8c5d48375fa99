/*
 * Describes a model element carrying an identifier, an ordered list of adaptation primitives and
 * an optional link to a following step, so steps can form a chain.
 */
package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

interface Step : KMFContainer{

    fun getGenerated_KMF_ID() : String?
    fun setGenerated_KMF_ID(iP : String?)

    fun getAdaptations() : List<AdaptationPrimitive>
    fun setAdaptations(adaptationsP : List<AdaptationPrimitive>)

    fun addAdaptations(adaptationsP : AdaptationPrimitive)
    fun addAllAdaptations(adaptationsP : List<AdaptationPrimitive>)
    fun removeAdaptations(adaptationsP : AdaptationPrimitive)
    fun removeAllAdaptations()
    /**
     * Returns null when no held primitive matches the key.
     */
    fun findAdaptationsByID(key : String) : AdaptationPrimitive?

    fun getNextStep() : Step?
    fun setNextStep(nextStepP : Step?)

}
