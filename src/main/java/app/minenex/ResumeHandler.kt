/*
 * Wraps the resume call as a (Progress) -> Unit value that a caller can pass around as a plain
 * callback. Each invocation forwards the same captured state holders and coroutine scope, so every
 * change they receive is visible to whoever created this object.
 */
package app.minenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ResumeHandler(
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
) : (Progress) -> Unit {
    override fun invoke(p: Progress) {
        // The call is positional, so the arguments must stay in the order that resume declares
        // them, with the progress value last.
        resume(api, playing, session, selected, streams, seasons, episodes, episode, season, scope, busy, error, p)
    }
}
