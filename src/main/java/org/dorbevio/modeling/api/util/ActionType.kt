package org.dorbevio.modeling.api.util

/**
 * The kind of change a ModelEvent reports, and the mutation that reflexiveMutator applies.
 * RENEW_INDEX asks a container to move a child from its old key to the key it reports now.
 */
enum class ActionType {
    SET,
    ADD,
    ADD_ALL,
    REMOVE,
    REMOVE_ALL,
    RENEW_INDEX
}
