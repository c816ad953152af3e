/*
 * Adapts playNow into a (Movie) -> Unit callback so a caller can start playback from just a movie.
 * The playback, session, detail and loading states it holds are passed on as the same instances on
 * every call, so they stay shared with their owner.
 */
package app.minenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PlayNowHandler(
    private val api: Api,
    private val playing: MutableState<Playback?>,
    private val session: MutableState<Progress?>,
    private val selected: MutableState<Movie?>,
    private val streams: MutableState<List<Stream>>,
    private val seasons: MutableState<List<Season>>,
    private val episodes: MutableState<List<Episode>>,
    private val episode: MutableState<Int?>,
    private val season: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (Movie) -> Unit {
    override fun invoke(item: Movie) {
        // The arguments follow the same positional order as the resume call, with the movie in
        // place of the progress value.
        playNow(api, playing, session, selected, streams, seasons, episodes, episode, season, scope, busy, error, item)
    }
}
