/*
 * Builds instances of the model's five element kinds, either through one typed method per kind or
 * by name through create. Each typed method constructs a new implementation object on every call,
 * so callers never share instances. The name-based lookup only maps names to kinds and hands the
 * work to the matching typed method.
 */
package org.garnodex.impl

import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.util.Constants
import org.garnodex.AdaptationModel
import org.garnodex.AdaptationPrimitive
import org.garnodex.GarnoDexFactory
import org.garnodex.ParallelStep
import org.garnodex.SequentialStep
import org.garnodex.Step

class DefaultGarnoDexFactory : GarnoDexFactory {

    /**
     * Reports a fixed string literal rather than reading it from anywhere.
     */
    override fun getVersion(): String {
        return "3.0.0-BETA3"
    }

    override fun createAdaptationPrimitive(): AdaptationPrimitive {
        return AdaptationPrimitiveImpl()
    }

    override fun createAdaptationModel(): AdaptationModel {
        return AdaptationModelImpl()
    }

    override fun createStep(): Step {
        return StepImpl()
    }

    override fun createParallelStep(): ParallelStep {
        return ParallelStepImpl()
    }

    override fun createSequentialStep(): SequentialStep {
        return SequentialStepImpl()
    }

    /**
     * Names matching none of the constants fall through the when and yield null instead of
     * throwing, so callers must check the result.
     */
    override fun create(metaClassName: String): KMFContainer? {
        when (metaClassName) {
            // Each kind is reachable through two constants, an org_garnodex_ form and a CN_ form,
            // and both branches build the same kind.
            Constants.org_garnodex_AdaptationPrimitive -> {
                return createAdaptationPrimitive()
            }
            Constants.CN_AdaptationPrimitive -> {
                return createAdaptationPrimitive()
            }
            Constants.org_garnodex_AdaptationModel -> {
                return createAdaptationModel()
            }
            Constants.CN_AdaptationModel -> {
                return createAdaptationModel()
            }
            Constants.org_garnodex_Step -> {
                return createStep()
            }
            Constants.CN_Step -> {
                return createStep()
            }
            Constants.org_garnodex_ParallelStep -> {
                return createParallelStep()
            }
            Constants.CN_ParallelStep -> {
                return createParallelStep()
            }
            Constants.org_garnodex_SequentialStep -> {
                return createSequentialStep()
            }
            Constants.CN_SequentialStep -> {
                return createSequentialStep()
            }
        }
        return null
    }

}
