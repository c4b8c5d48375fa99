package org.dorbevio.container

import org.dorbevio.modeling.api.KMFContainer
import org.dorbevio.modeling.api.util.ActionType

/**
 * Recorded on an element when a container takes it in; run() by the element's delete() to remove
 * it from that container through the container's reflexiveMutator.
 */
class RemoveFromContainerCommand(val target: KMFContainer, val mutatorType: ActionType, val refName: String, val element: Any?) {

    fun run() {
        target.reflexiveMutator(mutatorType, refName, element, true, true)
    }

}
