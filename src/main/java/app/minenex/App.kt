/*
 * Holds all state of a media client in one composable and drives its screens, player and persisted
 * data from it. The server address, watchlist and viewing progress live in the "media"
 * SharedPreferences. An Api built from the server address supplies home, detail, seasons,
 * episodes, streams and search, and each load goes through run, which sets busy and turns a
 * failure into a message. Picking a title goes through openDetail, playNow or resume to play,
 * which sets playing and session. The player's exit callback writes position and duration into
 * progress and clears both.
 */
package app.minenex

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The player slot gets the Playback to show and a callback that takes position and duration; App
 * hides the player and saves progress only when that callback fires.
 */
@Composable
fun App(
    defaultUrl: String,
    tv: Boolean = false,
    player: @Composable (Playback, (Long, Long) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("media", Context.MODE_PRIVATE) }
    // Falls back to defaultUrl when the key is missing or stored as null.
    val serverState = remember { mutableStateOf(prefs.getString("server", defaultUrl) ?: defaultUrl) }
    val server by serverState
    // Edited text in ServerScreen; it reaches server, prefs and Api only after a save checks it.
    val draftServer = remember { mutableStateOf(server) }
    // Keyed on server, so saving a new address builds a new Api and restarts every effect keyed on
    // api.
    val api = remember(server) { Api(server) }

    // When the server changes or App leaves composition, the previous Api is closed.
    DisposableEffect(api) {
        onDispose {
            api.close()
        }
    }

    val tab = remember { mutableStateOf(MinenexTab.Home) }
    val page = remember { mutableStateOf<Page?>(null) }
    val homeState = remember { mutableStateOf(Home()) }
    var home by homeState
    val selected = remember { mutableStateOf<Movie?>(null) }
    val seasons = remember { mutableStateOf(listOf<Season>()) }
    val episodes = remember { mutableStateOf(listOf<Episode>()) }
    val streams = remember { mutableStateOf(listOf<Stream>()) }
    val selectedSeason = remember { mutableIntStateOf(1) }
    val selectedEpisode = remember { mutableStateOf<Int?>(null) }
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val resultsState = remember { mutableStateOf<List<Movie>?>(null) }
    var results by resultsState
    val playing = remember { mutableStateOf<Playback?>(null) }
    val session = remember { mutableStateOf<Progress?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Only a counter: raising it restarts the home load effect without changing the Api.
    val loadGenerationState = remember { mutableIntStateOf(0) }
    val loadGeneration by loadGenerationState
    val activeHomeFilter = remember { mutableStateOf("all") }
    val watchlist = remember { mutableStateOf(decodeWatchlist(prefs.getString("watchlist", null))) }
    val progress = remember { mutableStateOf(decodeProgress(prefs.getString("progress", null))) }
    // Featured title first, then section items, deduplicated by id with the first copy kept; a
    // featured movie repeated in a section appears once.
    val catalog = remember(home) { (listOfNotNull(home.featured) + home.sections.flatMap { it.items }).distinctBy { it.id } }
    val scope = rememberCoroutineScope()

    // Reloads home on a new Api or when loadGeneration rises after a save or reconnect.
    LaunchedEffect(api, loadGeneration) {
        run(scope, busy, message) {
            home = api.home()
        }
    }

    // Each keystroke cancels the previous effect during its delay, so only text left unchanged for
    // 350 ms is searched.
    LaunchedEffect(api, query) {
        results = null
        if (query.isNotBlank()) {
            // Debounce typing before searching
            delay(350)
            run(scope, busy, message) {
                val searchResults = api.search(query)
                // The search runs in the outer scope and is not cancelled with the effect, so
                // results are dropped if the query was cleared meanwhile.
                if (query.isNotBlank()) results = searchResults.items
            }
        }
    }

    MinenexTheme {
        Surface(Modifier.fillMaxSize(), color = MinenexColors.Black) {
            AppContent(
                player, prefs, playing, session, progress, selected, page, tab, message, tv, catalog, scope, api,
                watchlist, seasons, episodes, streams, busy, selectedSeason, selectedEpisode, serverState,
                draftServer, resultsState, loadGenerationState, homeState, activeHomeFilter, queryState,
            )()
        }
    }
}

// Updates state and the stored copy together, so the screens and the next launch see the same
// list.
fun saveProgress(prefs: SharedPreferences, progressState: MutableState<List<Progress>>, next: List<Progress>) {
    var progress by progressState
    progress = next
    prefs.edit().putString("progress", encodeProgress(next)).apply()
}

// Runs under way for each busy flag, counted from the call, so the flag clears only when the last
// one ends, a run started inside another included.
private val runsUnderWay = WeakHashMap<MutableState<Boolean>, Int>()

// Rethrows cancellation so a coroutine ended by leaving composition is not shown as an error;
// any other exception becomes the message, defaulting to "Error de conexión".
fun run(scope: CoroutineScope, busyState: MutableState<Boolean>, messageState: MutableState<String?>, block: suspend () -> Unit) {
    var busy by busyState
    var message by messageState
    runsUnderWay[busyState] = (runsUnderWay[busyState] ?: 0) + 1
    scope.launch {
        busy = true
        message = null
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message = error.message ?: "Error de conexión"
        } finally {
            val left = runsUnderWay.getValue(busyState) - 1
            runsUnderWay[busyState] = left
            busy = left > 0
        }
    }
}

// For season 2 episode 5 the title gets " · T2:E5". The session starts with duration 0 until
// the player reports real values.
fun play(playingState: MutableState<Playback?>, sessionState: MutableState<Progress?>, m: Movie, stream: Stream, s: Int?, e: Int?, from: Long = 0) {
    var playing by playingState
    var session by sessionState
    val suffix = if (s != null && e != null) " · T$s:E$e" else ""
    playing = Playback(stream, "${m.title}$suffix", from)
    session = Progress(m, from, 0, s, e)
}

// Clears the lists of the last title first, so its streams or episodes never show under the
// new one while loading.
fun openDetail(
    selectedState: MutableState<Movie?>,
    streamsState: MutableState<List<Stream>>,
    seasonsState: MutableState<List<Season>>,
    episodesState: MutableState<List<Episode>>,
    episodeState: MutableState<Int?>,
    api: Api,
    seasonState: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    m: Movie,
) {
    var selected by selectedState
    var streams by streamsState
    var seasons by seasonsState
    var episodes by episodesState
    var selectedEpisode by episodeState
    var selectedSeason by seasonState
    selected = m
    streams = emptyList()
    seasons = emptyList()
    episodes = emptyList()
    selectedEpisode = null
    run(scope, busy, message) {
        selected = api.detail(m)
        if (m.type != "series") streams = api.streams(m).streams
        else {
            seasons = api.seasons(m).seasons
            // Takes the first season numbered above zero, then any first season, then 1;
            // seasons 0, 1, 2 give 1.
            val firstSeason = seasons.firstOrNull { it.season_number > 0 }?.season_number ?: seasons.firstOrNull()?.season_number ?: 1
            selectedSeason = firstSeason
            episodes = api.episodes(m, firstSeason).episodes
        }
    }
}

// Series always start at season 1 episode 1. With no stream available, the detail screen opens
// instead.
fun playNow(
    api: Api,
    playing: MutableState<Playback?>,
    session: MutableState<Progress?>,
    selected: MutableState<Movie?>,
    streams: MutableState<List<Stream>>,
    seasons: MutableState<List<Season>>,
    episodes: MutableState<List<Episode>>,
    episode: MutableState<Int?>,
    season: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    m: Movie,
) {
    run(scope, busy, message) {
        val first = if (m.type == "series") 1 else null
        val streamResponse = if (first != null) api.streams(m, first, 1) else api.streams(m)
        val stream = streamResponse.streams.firstOrNull()
        if (stream != null) play(playing, session, m, stream, if (first != null) 1 else null, if (first != null) 1 else null)
        else openDetail(selected, streams, seasons, episodes, episode, api, season, scope, busy, message, m)
    }
}

fun resume(
    api: Api,
    playing: MutableState<Playback?>,
    session: MutableState<Progress?>,
    selected: MutableState<Movie?>,
    streams: MutableState<List<Stream>>,
    seasons: MutableState<List<Season>>,
    episodes: MutableState<List<Episode>>,
    episode: MutableState<Int?>,
    season: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    p: Progress,
) {
    run(scope, busy, message) {
        // Reuses the saved season and episode only when both are present; otherwise the movie
        // is fetched as a film.
        val streamResponse = if (p.season != null && p.episode != null) api.streams(p.movie, p.season, p.episode) else api.streams(p.movie)
        val stream = streamResponse.streams.firstOrNull()
        if (stream != null) play(playing, session, p.movie, stream, p.season, p.episode, p.position)
        else openDetail(selected, streams, seasons, episodes, episode, api, season, scope, busy, message, p.movie)
    }
}

fun toggleWatchlist(prefs: SharedPreferences, watchlistState: MutableState<List<Movie>>, m: Movie) {
    var watchlist by watchlistState
    // Removes the movie if its id is already saved, otherwise puts it at the front.
    val updated = if (watchlist.any { it.id == m.id }) watchlist.filterNot { it.id == m.id } else listOf(m) + watchlist
    watchlist = updated
    prefs.edit().putString("watchlist", encodeWatchlist(updated)).apply()
}

fun selectTab(tabState: MutableState<MinenexTab>, pageState: MutableState<Page?>, messageState: MutableState<String?>, next: MinenexTab) {
    var tab by tabState
    var page by pageState
    var message by messageState
    tab = next
    page = null
    message = null
}
