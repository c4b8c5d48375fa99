package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * An instance, referred to by a Namespace. Keyed by its generated id.
 */
interface Instance : KMFContainer {

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)

}
