/*
 * Serializable wrapper holding a list of streams, empty when absent.
 */
package app.minenex

import kotlinx.serialization.Serializable

@Serializable
data class Streams(val streams: List<Stream> = emptyList())
