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
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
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
    var server by remember { mutableStateOf(prefs.getString("server", defaultUrl) ?: defaultUrl) }
    // Edited text in MoreScreen; it reaches server, prefs and Api only after a save normalises it.
    var draftServer by remember { mutableStateOf(server) }
    // Keyed on server, so saving a new address builds a new Api and restarts every effect keyed on
    // api.
    val api = remember(server) { Api(server) }

    // When the server changes or App leaves composition, the previous Api is closed.
    DisposableEffect(api) {
        onDispose {
            api.close()
        }
    }

    var tab by remember { mutableStateOf(MinenexTab.Home) }
    var page by remember { mutableStateOf<Page?>(null) }
    var home by remember { mutableStateOf(Home()) }
    var selected by remember { mutableStateOf<Movie?>(null) }
    var seasons by remember { mutableStateOf(listOf<Season>()) }
    var episodes by remember { mutableStateOf(listOf<Episode>()) }
    var streams by remember { mutableStateOf(listOf<Stream>()) }
    var selectedSeason by remember { mutableIntStateOf(1) }
    var selectedEpisode by remember { mutableStateOf<Int?>(null) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Movie>?>(null) }
    var playing by remember { mutableStateOf<Playback?>(null) }
    var session by remember { mutableStateOf<Progress?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Only a counter: raising it restarts the home load effect without changing the Api.
    var loadGeneration by remember { mutableIntStateOf(0) }
    var activeHomeFilter by remember { mutableStateOf("all") }
    var watchlist by remember { mutableStateOf(decodeWatchlist(prefs.getString("watchlist", null))) }
    var progress by remember { mutableStateOf(decodeProgress(prefs.getString("progress", null))) }
    // Featured title first, then section items, deduplicated by id with the first copy kept; a
    // featured movie repeated in a section appears once.
    val catalog = remember(home) { (listOfNotNull(home.featured) + home.sections.flatMap { it.items }).distinctBy { it.id } }
    val scope = rememberCoroutineScope()

    // Updates state and the stored copy together, so Library and the next launch see the same
    // list.
    fun persistProgress(next: List<Progress>) {
        progress = next
        prefs.edit().putString("progress", encodeProgress(next)).apply()
    }

    // Rethrows cancellation so a coroutine ended by leaving composition is not shown as an error;
    // any other exception becomes the message, defaulting to "Error de conexión".
    fun run(block: suspend () -> Unit) {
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
                busy = false
            }
        }
    }

    // For season 2 episode 5 the title gets " · T2:E5". The session starts with duration 0 until
    // the player reports real values.
    fun play(m: Movie, stream: Stream, s: Int?, e: Int?, from: Long = 0) {
        val suffix = if (s != null && e != null) " · T$s:E$e" else ""
        playing = Playback(stream, "${m.title}$suffix", from)
        session = Progress(m, from, 0, s, e)
    }

    // Clears the lists of the last title first, so its streams or episodes never show under the
    // new one while loading.
    fun openDetail(m: Movie) {
        selected = m
        streams = emptyList()
        seasons = emptyList()
        episodes = emptyList()
        selectedEpisode = null
        run {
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
    fun playNow(m: Movie) {
        run {
            val first = if (m.type == "series") 1 else null
            val streamResponse = if (first != null) api.streams(m, first, 1) else api.streams(m)
            val stream = streamResponse.streams.firstOrNull()
            if (stream != null) play(m, stream, if (first != null) 1 else null, if (first != null) 1 else null)
            else openDetail(m)
        }
    }

    fun resume(p: Progress) {
        run {
            // Reuses the saved season and episode only when both are present; otherwise the movie
            // is fetched as a film.
            val streamResponse = if (p.season != null && p.episode != null) api.streams(p.movie, p.season, p.episode) else api.streams(p.movie)
            val stream = streamResponse.streams.firstOrNull()
            if (stream != null) play(p.movie, stream, p.season, p.episode, p.position)
            else openDetail(p.movie)
        }
    }

    fun toggleSaved(m: Movie) {
        // Removes the movie if its id is already saved, otherwise puts it at the front.
        val updated = if (watchlist.any { it.id == m.id }) watchlist.filterNot { it.id == m.id } else listOf(m) + watchlist
        watchlist = updated
        prefs.edit().putString("watchlist", encodeWatchlist(updated)).apply()
    }

    fun select(next: MinenexTab) {
        tab = next
        page = null
        message = null
    }

    // Reloads home on a new Api or when loadGeneration rises after a save or reconnect.
    LaunchedEffect(api, loadGeneration) {
        run {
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
            run {
                val searchResults = api.search(query)
                // The search runs in the outer scope and is not cancelled with the effect, so
                // results are dropped if the query was cleared meanwhile.
                if (query.isNotBlank()) results = searchResults.movies
            }
        }
    }

    MinenexTheme {
        Surface(Modifier.fillMaxSize(), color = MinenexColors.Black) {
            Box(Modifier.fillMaxSize()) {
                AnimatedContent(playing, label = "player") { activePlaying ->
                    val active = activePlaying
                    if (active != null) player(active) { position, duration ->
                        playing = null
                        val current = session
                        // Puts the updated session at the head of progress and removes older
                        // entries with the same movie id, so each title keeps one resume point.
                        if (current != null) persistProgress(listOf(current.copy(position = position, duration = duration)) + progress.filterNot { it.movie.id == current.movie.id })
                        session = null
                    } else Column(Modifier.fillMaxSize().background(MinenexColors.Black).statusBarsPadding()) {
                        Row(Modifier.padding(start = 22.dp, end = 22.dp, top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Minenex", color = MinenexColors.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.weight(1f))
                            // Resets the draft to the saved server before opening the settings
                            // tab.
                            Pill("⚙ Servidor", selected = false) { draftServer = server; tab = MinenexTab.More }
                        }
                        if (message != null) Notice(message!!) { message = null }
                        Box(Modifier.weight(1f)) {
                            // A selected movie takes precedence over the tab, so the detail screen
                            // covers any tab until it is closed.
                            AnimatedContent(Triple(tab, page, selected), label = "screen") { (currentTab, currentPage, m) ->
                                when {
                                    // Picking a season reloads its episodes and clears the
                                    // episode. Picking an episode loads streams for the current
                                    // selectedSeason. The last lambda plays a stream without
                                    // setting session, so that viewing adds no progress entry.
                                    m != null -> DetailScreen(m, seasons, episodes, streams, selectedSeason, selectedEpisode, busy, { server }, progress, watchlist, { openDetail(it) }, ::toggleSaved, { selected = null; streams = emptyList() }, ::playNow, { s -> run { selectedSeason = s; selectedEpisode = null; episodes = api.episodes(m, s).episodes } }, { e -> run { selectedEpisode = e; streams = api.streams(m, selectedSeason, e).streams } }) { playing = Playback(it, it.title) }
                                    currentTab == MinenexTab.Library -> Library(watchlist, progress, catalog, ::openDetail, { resume(it) }, ::toggleSaved) { persistProgress(it) }
                                    currentTab == MinenexTab.More && currentPage != null -> LegalScreen(currentPage, busy) { page = null }
                                    // Saving normalises the draft through a temporary Api before
                                    // storing it. If normalisation throws, run shows the error and
                                    // server stays unchanged.
                                    currentTab == MinenexTab.More -> MoreScreen(server, draftServer, tv, { version }, { draftServer = it }, { run { val normalized = Api(draftServer).normalizeServer(draftServer); server = normalized; draftServer = normalized; prefs.edit().putString("server", normalized).apply(); message = "Servidor guardado"; loadGeneration++ } }, { loadGeneration++; message = "Conexión restablecida" }, { page = it }) { persistProgress(emptyList()); message = "Historial local borrado" }
                                    currentTab == MinenexTab.Discover -> Discover(home, selected, query, results, activeHomeFilter, busy, ::openDetail, ::toggleSaved, ::playNow, { activeHomeFilter = it }) { query = it }
                                    else -> Home(home, busy, watchlist.any { it.id == home.featured?.id }, { activeHomeFilter }, { activeHomeFilter = it }, { openDetail(it) }, { run { toggleSaved(it); playNow(it) } }, { toggleSaved(it) })
                                }
                            }
                        }
                        // Several labels, including the device label, lead to the More tab. Any
                        // unmatched label falls back to Home.
                        Pill("Minenex", "Streaming", "Biblioteca", "Más", if (tv) "TV" else "Móvil", "Biblioteca local", selected = tab, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 22.dp)) { value ->
                            select(when (value) {
                                "Biblioteca" -> MinenexTab.Library
                                "Más", "TV", "Móvil", "Biblioteca local" -> MinenexTab.More
                                "Streaming" -> MinenexTab.Discover
                                else -> MinenexTab.Home
                            })
                        }
                    }
                }
                // Covers the whole screen while any run is active.
                if (busy) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MinenexColors.Danger) }
            }
        }
    }
}
