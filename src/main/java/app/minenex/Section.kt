/*
 * Serializable titled group of Movie items; items default to an empty list when absent.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Section(
  val id: String,
  val title: String,
  val items: List<Movie> = emptyList()
)
