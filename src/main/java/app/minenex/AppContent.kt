/*
 * Renders the app's top-level UI from state holders that the caller creates and owns, so every
 * change made here shows up for every other reader of the same holders. Each holder is wrapped in
 * a delegated property, and `invoke` reads them during composition. The first check is whether
 * something is playing: the player takes over the whole screen, and the browse UI is not composed
 * at all. Otherwise one screen is chosen by priority: an open detail first, then an open page,
 * then the current tab. Callbacks update the shared state directly or pass it to the top-level
 * helpers that fetch data and start playback.
 */
package app.minenex

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Main content of the app: the player while something is playing, otherwise the
 * current screen with the loading bar, the error banner and the bottom navigation.
 */
class AppContent(
    private val player: @Composable (Playback, (Long, Long) -> Unit) -> Unit,
    private val prefs: SharedPreferences,
    private val playingState: MutableState<Playback?>,
    private val sessionState: MutableState<Progress?>,
    private val progressState: MutableState<List<Progress>>,
    private val selectedState: MutableState<Movie?>,
    private val pageState: MutableState<Page?>,
    private val tabState: MutableState<MinenexTab>,
    private val errorState: MutableState<String?>,
    private val tv: Boolean,
    private val catalog: List<Movie>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val watchlistState: MutableState<List<Movie>>,
    private val seasonsState: MutableState<List<Season>>,
    private val episodesState: MutableState<List<Episode>>,
    private val streamsState: MutableState<List<Stream>>,
    private val busyState: MutableState<Boolean>,
    private val seasonState: MutableIntState,
    private val episodeState: MutableState<Int?>,
    private val baseState: MutableState<String>,
    private val draftState: MutableState<String>,
    private val resultsState: MutableState<List<Movie>?>,
    private val refreshState: MutableIntState,
    private val homeState: MutableState<Home>,
    private val homeFilterState: MutableState<String>,
    private val queryState: MutableState<String>,
) {
    /**
     * The `by` delegates read and write the underlying `MutableState`, so Compose tracks these
     * reads and recomposes when the values change. The holders declared as `val` here (progress,
     * watchlist, seasons, busy, home) are only changed through their state objects, which are
     * handed to helpers such as `saveProgress` and `toggleWatchlist`.
     */
    private var playing by playingState
    private var session by sessionState
    private val progress by progressState
    private var selected by selectedState
    private var page by pageState
    private var tab by tabState
    private var error by errorState
    private val watchlist by watchlistState
    private val seasons by seasonsState
    private var episodes by episodesState
    private var streams by streamsState
    private val busy by busyState
    private var season by seasonState
    private var episode by episodeState
    private var base by baseState
    private var draft by draftState
    private var results by resultsState
    private var refresh by refreshState
    private val home by homeState
    private var homeFilter by homeFilterState
    private var query by queryState

    @Composable
    operator fun invoke() {
        // The value is copied to a local because a delegated property cannot be smart-cast to
        // non-null.
        val current = playing
        if (current != null) {
            // The player calls back with the final position and duration. Clearing `playing` and
            // `session` afterwards lets the next recomposition go back to the browse UI.
            player(current) { position, duration ->
                val currentSession = session
                // Without a session nothing is recorded, but playback is still cleared below.
                if (currentSession != null) {
                    // The session is copied with the final position and duration, combined with
                    // the current list by `record`, and the result is handed to `saveProgress`
                    // together with `prefs` and `progressState`.
                    val updated = progress.record(
                        currentSession.copy(position = position, duration = duration)
                    )
                    saveProgress(prefs, progressState, updated)
                }
                playing = null
                session = null
            }
            // Because of this early return, the `BackHandler` below is not registered during
            // playback.
            return
        }
        // The handler is enabled only when there is something to unwind. On the Home tab with
        // nothing open, back presses fall through to the system. As an example, on Explore with
        // History open: the first back goes to Profile, the second closes the page, and the third
        // returns to Home.
        BackHandler(selected != null || page != null || tab != MinenexTab.Home) {
            when {
                selected != null -> selected = null
                page == Page.Server || page == Page.History -> page = Page.Profile
                page != null -> page = null
                else -> tab = MinenexTab.Home
            }
            // Every handled back press also dismisses the error banner.
            error = null
        }
        // The top bar is built once here. It is always passed to `HomeScreen`, but on the other
        // tabs it is drawn only on TV.
        val topBar: @Composable () -> Unit = { TopBar(tv, tab, { page = Page.Profile }) { switchTab(it) } }
        Column(Modifier.fillMaxSize()) {
            // The weighted `Box` fills the height left over by the bottom bar. The loading bar and
            // error banner are aligned inside it, on top of the screen.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The branch order sets the priority: an open detail hides any page or tab, and an
                // open page hides the tab.
                when {
                    selected != null -> {
                        // The value is non-null asserted because the delegated property cannot be
                        // smart-cast, even after the branch condition has checked it.
                        val detail = selected!!
                        // The saved progress for this title, if any, is used both for the play
                        // label and for resuming.
                        val saved = progress.firstOrNull { it.movie.id == detail.id }
                        DetailScreen(
                            movie = detail,
                            tv = tv,
                            inList = watchlist.any { it.id == detail.id },
                            seasons = seasons,
                            episodes = episodes,
                            streams = streams,
                            busy = busy,
                            activeSeason = season,
                            activeEpisode = episode,
                            related = catalog.filter { item ->
                                item.id != detail.id &&
                                    item.genres.any(detail.genres::contains)
                            },
                            playLabel = when {
                                // A chosen episode takes priority over saved progress. For
                                // example, season 2 and episode 5 give "Reproducir T2:E5".
                                episode != null -> "Reproducir T$season:E$episode"
                                saved != null -> "Continuar"
                                detail.type == "series" -> "Reproducir T1:E1"
                                else -> "Reproducir"
                            },
                            onBack = {
                                selected = null
                                error = null
                            },
                            onToggleList = { toggleWatchlist(prefs, watchlistState, detail) },
                            onPlayPrimary = {
                                val first = streams.firstOrNull()
                                val ep = episode
                                if (first != null && ep != null) {
                                    // The checks run in this order: a chosen episode that has a
                                    // loaded stream plays that episode; otherwise saved progress
                                    // resumes; otherwise a loaded stream plays with no season or
                                    // episode; otherwise `playNow` takes over. `onPlayStream`
                                    // likewise passes the season only when an episode is set.
                                    play(playingState, sessionState, detail, first, season, ep)
                                } else if (saved != null) {
                                    onOpenProgress(saved)
                                } else if (first != null) {
                                    play(playingState, sessionState, detail, first, null, null)
                                } else {
                                    playMovie(detail)
                                }
                            },
                            onSelectSeason = {
                                season = it
                                episode = null
                                streams = emptyList()
                                run(scope, busyState, errorState) {
                                    // The episode and streams are cleared before the load, so that
                                    // `onPlay` cannot pair the new season with streams from an
                                    // episode of another season. The load runs through `run`,
                                    // which is given the busy and error states.
                                    episodes = api.episodes(detail, it).episodes
                                }
                            },
                            onSelectEpisode = {
                                episode = it
                                streams = emptyList()
                                run(scope, busyState, errorState) {
                                    // The `season` value is read when the load runs, so it is the
                                    // season chosen before this episode.
                                    streams = api.streams(detail, season, it).streams
                                }
                            },
                            onPlayStream = {
                                play(playingState, sessionState, detail, it, episode?.let { season }, episode)
                            },
                            onOpen = { openMovie(it) },
                        )
                    }

                    // The callbacks, in order: close the page, open History, jump to the Watchlist
                    // tab, and open Server.
                    page == Page.Profile -> Box(
                        Modifier.fillMaxSize().statusBarsPadding()
                    ) {
                        ProfileScreen(
                            tv,
                            base,
                            watchlist.size,
                            progress.size,
                            { page = null },
                            { page = Page.History },
                            { switchTab(MinenexTab.Watchlist) },
                            { page = Page.Server }
                        )
                    }

                    page == Page.Server -> Box(
                        Modifier.fillMaxSize().statusBarsPadding()
                    ) {
                        // The draft is edited separately from `base`, so nothing changes until the
                        // user saves.
                        ServerScreen(
                            tv = tv,
                            value = draft,
                            current = base,
                            onValue = { draft = it },
                            onSave = {
                                val url = draft.trim()
                                if (
                                    !url.startsWith("http://") &&
                                    !url.startsWith("https://")
                                ) {
                                    // A rejected URL leaves `base` and the draft as they were, and
                                    // only shows the banner.
                                    error = "La URL debe iniciar con http:// o https://"
                                } else {
                                    base = url
                                    // The base URL is persisted under the "server" key with the
                                    // asynchronous `apply`.
                                    prefs.edit().putString("server", url).apply()
                                    // Search results from the old server are dropped, and the app
                                    // returns to Home.
                                    results = null
                                    switchTab(MinenexTab.Home)
                                    // Incrementing the counter gives `refreshState` a new value
                                    // that its readers can react to.
                                    refresh++
                                }
                            },
                            onBack = { page = Page.Profile }
                        )
                    }

                    page == Page.History -> Box(
                        Modifier.fillMaxSize().statusBarsPadding()
                    ) {
                        // Back from History returns to Profile rather than closing the page, which
                        // matches the `BackHandler` rule.
                        HistoryScreen(
                            tv = tv,
                            entries = progress,
                            onBack = { page = Page.Profile },
                            onOpen = { onOpenProgress(it) },
                            onRemove = {
                                saveProgress(
                                    prefs,
                                    progressState,
                                    progress.filterNot { item ->
                                        item.movie.id == it.movie.id
                                    }
                                )
                            }
                        )
                    }

                    // Home gets the top bar as a parameter, and the filter is kept in shared
                    // state.
                    tab == MinenexTab.Home -> HomeScreen(
                        home,
                        tv,
                        homeFilter,
                        watchlist,
                        progress,
                        topBar,
                        { homeFilter = it },
                        { openMovie(it) },
                        { playMovie(it) },
                        { toggleWatchlist(prefs, watchlistState, it) },
                        { onOpenProgress(it) }
                    )

                    else -> Column(
                        Modifier.fillMaxSize().statusBarsPadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // On phones these tabs have no top bar, and navigation goes through the
                        // bottom bar instead.
                        if (tv) topBar()
                        // The `else` arm renders `WatchlistScreen` for Watchlist and for any other
                        // tab not listed here.
                        when (tab) {
                            MinenexTab.Explore -> ExploreScreen(
                                tv,
                                query,
                                results,
                                catalog,
                                { query = it },
                                { openMovie(it) },
                            )

                            // The type string "movie" selects films from the shared catalog.
                            MinenexTab.Movies -> CatalogScreen(
                                "Películas",
                                "movie",
                                tv,
                                catalog,
                                { openMovie(it) })

                            // The type string "series" matches the `detail.type` value that the
                            // detail screen checks for its default episode label.
                            MinenexTab.Series -> CatalogScreen(
                                "Series",
                                "series",
                                tv,
                                catalog,
                                { openMovie(it) })

                            else -> WatchlistScreen(tv, watchlist, { openMovie(it) })
                        }
                    }
                }
                // The bar is declared after the content, so it is drawn above it, and its track is
                // fully transparent.
                if (busy) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                            .fillMaxWidth()
                            .height(2.dp),
                        color = MinenexColors.Gold,
                        trackColor = MinenexColors.Black.copy(alpha = 0f),
                    )
                }
                // Tapping the banner dismisses it by clearing `error`.
                error?.let { message ->
                    Surface(
                        Modifier.align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(16.dp)
                            .clickable { error = null },
                        shape = RoundedCornerShape(8.dp),
                        color = MinenexColors.Surface,
                        border = BorderStroke(0.5.dp, MinenexColors.Danger.copy(.6f)),
                    ) {
                        Text(
                            message,
                            modifier = Modifier.padding(14.dp),
                            color = MinenexColors.Danger,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // The bottom bar appears only on non-TV devices, and only when no detail or page
            // covers the tabs. On TV, the top bar switches tabs instead.
            if (!tv && selected == null && page == null) {
                BottomNavBar(tab, { page = Page.Profile }) { switchTab(it) }
            }
        }
    }

    /**
     * Forwards to `resume` every state holder it may update, together with the saved entry.
     */
    private fun onOpenProgress(entry: Progress) {
        resume(
            api, playingState, sessionState, selectedState, streamsState, seasonsState,
            episodesState, episodeState, seasonState, scope, busyState, errorState, entry
        )
    }

    /**
     * Forwards to `playNow`, which receives the same set of state holders as `resume`.
     */
    private fun playMovie(movie: Movie) {
        playNow(
            api, playingState, sessionState, selectedState, streamsState, seasonsState,
            episodesState, episodeState, seasonState, scope, busyState, errorState, movie
        )
    }

    /**
     * Forwards to `openDetail` with the detail-related states, the API, the scope, and the busy and
     * error states.
     */
    private fun openMovie(movie: Movie) {
        openDetail(
            selectedState, streamsState, seasonsState, episodesState, episodeState,
            api, seasonState, scope, busyState, errorState, movie
        )
    }

    /**
     * Forwards to `selectTab`, which receives the tab, page and error states.
     */
    private fun switchTab(target: MinenexTab) {
        selectTab(tabState, pageState, errorState, target)
    }
}
