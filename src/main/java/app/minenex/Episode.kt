/*
 * Serializable episode record: the number is required, and the name, overview and runtime fall
 * back to defaults.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val episode_number: Int,
    val name: String = "",
    val overview: String? = null,
    val runtime: Int? = null
)
