/*
 * Serializable wrapper for an episode list, which is empty when the input omits it.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Episodes(
    val episodes: List<Episode> = emptyList()
)
