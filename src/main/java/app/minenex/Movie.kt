/*
 * Serializable title record: a film or a series, told apart by type; everything but the id, title
 * and type is optional.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Movie(
    val id: String,
    val title: String,
    val type: String,
    val poster: String? = null,
    val backdrop: String? = null,
    val overview: String? = null,
    val releaseDate: String? = null,
    val tagline: String? = null,
    val genres: List<String> = emptyList(),
    val runtime: Int? = null,
    val rating: Double? = null,
)
