package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A named network property and its value.
 */
interface NetworkProperty : KMFContainer {

    var name : String?

    var value : String?

}
