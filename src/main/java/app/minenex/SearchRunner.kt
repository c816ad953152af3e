/*
 * Runs a search for the current query text and publishes the returned items.
 */
package app.minenex

import androidx.compose.runtime.MutableState

suspend fun runSearch(api: Api, query: MutableState<String>, results: MutableState<List<Movie>>) {
    // The trimmed text is used only for this call; the query state keeps what was typed.
    val q = query.value.trim()
    results.value = api.search(q).items
}
