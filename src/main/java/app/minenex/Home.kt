/*
 * Home screen data: an optional featured movie and sections, both defaulting to empty.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Home(
    val featured: Movie? = null,
    val sections: List<Section> = emptyList(),
)
