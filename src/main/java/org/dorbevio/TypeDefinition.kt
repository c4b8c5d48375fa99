package org.dorbevio

import org.dorbevio.modeling.api.KMFContainer

/**
 * The super type of ChannelType and NodeType, and what their superTypes hold.
 */
interface TypeDefinition : KMFContainer
