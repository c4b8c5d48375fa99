package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * The dictionary type that a channel or node type contains. Keyed by its generated id.
 */
interface DictionaryType : KMFContainer {

    fun getGenerated_KMF_ID(): String?
    fun setGenerated_KMF_ID(iP: String?)

}
