/*
 * Marker subtype of Step that adds no members of its own.
 */
package org.garnodex

import org.dorbevio.modeling.api.KMFContainer

interface ParallelStep : KMFContainer, Step
