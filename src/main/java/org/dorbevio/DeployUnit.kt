package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A deployable unit, referred to by channel and node types. Keyed by its generated id.
 */
interface DeployUnit : KMFContainer {

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)

}
