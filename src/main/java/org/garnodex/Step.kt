package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

/**
 * Steps chain through nextStep; a null nextStep ends the chain.
 */
interface Step : KMFContainer{

    var generated_KMF_ID : String?

    var adaptations : List<AdaptationPrimitive>

    fun addAdaptations(adaptations : AdaptationPrimitive)
    fun addAllAdaptations(adaptations : List<AdaptationPrimitive>)
    fun removeAdaptations(adaptations : AdaptationPrimitive)
    fun removeAllAdaptations()
    /**
     * Returns null when no adaptation in this step matches the key.
     */
    fun findAdaptationsByID(key : String) : AdaptationPrimitive?

    var nextStep : Step?

}
