/*
 * Serializable stream source with provider, name and URL; protocol defaults to "http" when
 * omitted.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Stream(
  val provider: String,
  val name: String,
  val url: String,
  val protocol: String = "http"
)
