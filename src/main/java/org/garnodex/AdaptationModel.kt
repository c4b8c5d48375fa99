package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

/**
 * An adaptation model, keyed by its generated id.
 */
interface AdaptationModel : KMFContainer {

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)

}
