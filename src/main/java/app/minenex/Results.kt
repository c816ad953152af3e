/*
 * Wraps a serializable movie list that defaults to empty.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Results(val items: List<Movie> = emptyList())
