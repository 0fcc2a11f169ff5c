/*
 * A shared stored-time property, plus a max helper that returns null for an empty list.
 */
package world.respect.datalayer.shared

import kotlin.time.Instant

interface ModelWithTimes {
    val lastStored: Instant
}

fun List<ModelWithTimes>.maxLastStoredOrNull() = maxOfOrNull { it.lastStored }
