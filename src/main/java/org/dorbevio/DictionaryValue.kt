package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A value of a FragmentDictionary, keyed by name.
 */
interface DictionaryValue : KMFContainer {

    var name : String?

    var value : String?

}
