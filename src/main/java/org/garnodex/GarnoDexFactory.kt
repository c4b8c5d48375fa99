package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

/**
 * Creates the elements of an adaptation plan.
 */
interface GarnoDexFactory {

    fun getVersion(): String

    fun createAdaptationPrimitive(): AdaptationPrimitive
    fun createAdaptationModel(): AdaptationModel
    fun createStep(): Step
    fun createParallelStep(): ParallelStep
    fun createSequentialStep(): SequentialStep

    /**
     * Creates an element by its qualified or simple class name; null for any other name.
     */
    fun create(metaClassName: String): KMFContainer?

}
