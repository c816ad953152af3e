/*
 * Turns openDetail into a (Movie) -> Unit callback bound to one set of detail-screen state
 * holders, a scope and an api. Each call hands them over unchanged, together with the tapped
 * movie.
 */
package app.minenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class OpenDetailHandlerAlt(
    private val selected: MutableState<Movie?>,
    private val streams: MutableState<List<Stream>>,
    private val seasons: MutableState<List<Season>>,
    private val episodes: MutableState<List<Episode>>,
    private val episode: MutableState<Int?>,
    private val api: Api,
    private val season: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (Movie) -> Unit {
    override fun invoke(item: Movie) {
        // Here api comes after the episode state, unlike in the resume and playNow calls, so this
        // positional order must match openDetail.
        openDetail(selected, streams, seasons, episodes, episode, api, season, scope, busy, error, item)
    }
}
