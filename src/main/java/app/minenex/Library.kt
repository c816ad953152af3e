/*
 * Converts watchlist and progress lists to and from JSON, and updates a progress history. Decoders
 * return an empty list for null, blank or malformed input instead of throwing.
 */
package app.minenex

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val storeCodec = Json { ignoreUnknownKeys = true }

fun encodeWatchlist(items: List<Movie>): String = storeCodec.encodeToString(items)

fun decodeWatchlist(raw: String?): List<Movie> =
    if (raw.isNullOrBlank()) emptyList()
    else runCatching { storeCodec.decodeFromString<List<Movie>>(raw) }.getOrDefault(emptyList())

fun encodeProgress(items: List<Progress>): String = storeCodec.encodeToString(items)

fun decodeProgress(raw: String?): List<Progress> =
    if (raw.isNullOrBlank()) emptyList()
    else runCatching { storeCodec.decodeFromString<List<Progress>>(raw) }.getOrDefault(emptyList())

/**
 * Drops any entry for the same movie and puts [entry] first, unless it is barely started
 * or nearly finished; keeps at most 20 entries.
 */
fun List<Progress>.record(entry: Progress): List<Progress> {
    val without = filterNot { it.movie.id == entry.movie.id }
    // Finished means at least 95% of a positive duration, e.g. position 95000 of 100000.
    val finished = entry.duration > 0 && entry.position >= entry.duration * 0.95
    val started = entry.position >= 10_000
    return buildList {
        if (started && !finished) add(entry)
        // An entry that is not re-added still removes the movie's older record, and the list stays
        // most-recent first.
        addAll(without)
    }.take(20)
}
