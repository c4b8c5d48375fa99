package org.dorbevio.modeling.api.events

/**
 * Hears the changes of the element it is added to, or, as a tree listener, of that element and all
 * it contains.
 */
fun interface ModelElementListener {

    fun elementChanged(evt: ModelEvent)

}
