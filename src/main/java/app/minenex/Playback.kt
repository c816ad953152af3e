/*
 * What the player shows: the stream, the title line and where to start, in milliseconds.
 */
package app.minenex

data class Playback(val stream: Stream, val title: String, val startMs: Long = 0)
