/*
 * A serializable app record keyed by its URL. Its stored time stays in the distant past until a
 * store call stamps it.
 */
package world.respect.datalayer.school.model

import kotlinx.serialization.Serializable

import kotlin.time.Instant

import world.respect.datalayer.shared.ModelWithTimes

@Serializable
data class SchoolApp(val appUrl: String, override val lastStored: Instant = Instant.DISTANT_PAST) : ModelWithTimes
