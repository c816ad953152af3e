/*
 * Adapts toggleWatchlist into a (Movie) -> Unit callback that is bound to one preferences store
 * and one watchlist state.
 */
package app.minenex

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class WatchlistHandler(
    private val prefs: SharedPreferences,
    private val watchlist: MutableState<List<Movie>>,
) : (Movie) -> Unit {
    override fun invoke(item: Movie) {
        toggleWatchlist(prefs, watchlist, item)
    }
}
