package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * A namespace, keyed by name, that refers to instances by their keys.
 */
interface Namespace : KMFContainer {

    var name : String?

    var elements : MutableList<Instance>?

    fun addElements(elementsP : Instance)
    fun addAllElements(elementsP : MutableList<Instance>)
    fun removeElements(elementsP : Instance)
    fun removeAllElements()
    /**
     * Returns null when no element has the key.
     */
    fun findElementsByID(key : String) : Instance?

}
