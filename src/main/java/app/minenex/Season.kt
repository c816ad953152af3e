/*
 * Serializable season record: a required season number and an optional name.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Season(
  val season_number: Int,
  val name: String = ""
)
