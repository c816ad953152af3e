/*
 * The rules, branches and error paths that the jobs rest on, one group a test.
 */
package app.minenex

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.minenex.stubs.CatalogServer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val stub = CatalogServer(File("stubs"), 0)
    /**
     * Each test gets one client for its own stub, and stop() closes both.
     */
    private val api = Api(stub.url)
    private val film = Movie("m1", "Marea Alta", "movie")
    private val series = Movie("s1", "Los Faros", "series")

    @After
    fun stop() {
        api.close()
        stub.stop()
    }

    private fun entry(id: String, position: Long, duration: Long = 100_000) = Progress(Movie(id, id, "movie"), position, duration)

    @Test
    fun recordKeepsOneEntryPerTitleNewestFirstAndDropsBarelyStartedOrFinished() {
        val old = listOf(entry("a", 20_000), entry("b", 30_000))
        // Recording a title again replaces its entry and moves it to the front.
        assertEquals(listOf("b" to 40_000L, "a" to 20_000L), old.record(entry("b", 40_000)).map { it.movie.id to it.position })
        assertEquals(listOf("c", "a", "b"), old.record(entry("c", 10_000)).map { it.movie.id })
        // With a length of 100 s, positions 10 000 and 94 999 are kept, while 9 999 and 95 000 are
        // dropped. A dropped update still removes the title's older entry.
        assertEquals(listOf("a"), old.record(entry("b", 9_999)).map { it.movie.id })
        assertEquals(listOf("a"), old.record(entry("b", 95_000)).map { it.movie.id })
        assertEquals("b", old.record(entry("b", 94_999)).first().movie.id)
        // 21 titles go in and 20 come out: the new one is first, and the last one, t20, drops, so
        // t19 ends the list.
        val full = (1..20).map { entry("t$it", 20_000) }.record(entry("new", 20_000))
        assertEquals(listOf("new", "t1", "t19", "20"), listOf(full.first(), full[1], full.last()).map { it.movie.id } + full.size.toString())
    }

    @Test
    fun progressGivesFractionLabelAndSubtitle() {
        // The fraction is position over length, capped at 1, and it is 0 when the length is 0.
        assertEquals(0.25f, entry("a", 25_000).fraction)
        assertEquals(1f, entry("a", 150_000).fraction)
        assertEquals(0f, entry("a", 5_000, 0).fraction)
        assertEquals("T2:E5", Progress(series, 0, 0, 2, 5).episodeLabel)
        assertNull(Progress(series, 0, 0, 2, null).episodeLabel)
        // 60 000 ms remain, shown as 1m. Without an episode number there is no label.
        assertEquals("T2:E5  ·  1m restantes", Progress(series, 40_000, 100_000, 2, 5).subtitle)
        // A position equal to the length reads Por terminar instead of a remaining time.
        assertEquals("Por terminar", entry("a", 100_000).subtitle)
    }

    @Test
    fun formattersRoundAndRejectMissingValues() {
        // The year is the first four characters and must be digits, so "21" and "abcd-01" give
        // null.
        assertEquals("2021", formatYear("2021-05-02"))
        assertNull(formatYear("21"))
        assertNull(formatYear("abcd-01"))
        // 141 minutes read 2h 21m, under an hour only minutes show, and 0 gives null.
        assertEquals("2h 21m", formatRuntime(141))
        assertEquals("48m", formatRuntime(48))
        assertNull(formatRuntime(0))
        // 5 025 000 ms is 1:23:45, 5 999 ms truncates to 0:05, and a negative time reads 0:00.
        assertEquals("1:23:45", formatClock(5_025_000))
        assertEquals("0:05", formatClock(5_999))
        assertEquals("0:00", formatClock(-1))
        // Remaining minutes round up: 60 001 ms gives 2m, and 3 900 000 ms (65 min) gives 1h 5m.
        assertEquals("2m restantes", formatRemaining(60_001))
        assertEquals("1h 5m restantes", formatRemaining(3_900_000))
        // Only the first genre appears, joined to the year and runtime with the spaced dot.
        assertEquals("2021  ·  Drama  ·  2h 21m", metaLine(film.copy(releaseDate = "2021", genres = listOf("Drama", "x"), runtime = 141)))
    }

    @Test
    fun storedListsDecodeToEmptyOnNullBlankOrMalformed() {
        // Null, blank and malformed stored text all give an empty list rather than an error.
        listOf(null, " ", "{no").forEach {
            assertEquals(emptyList<Movie>(), decodeWatchlist(it))
            assertEquals(emptyList<Progress>(), decodeProgress(it))
        }
        val saved = listOf(Progress(series, 65_000, 180_000, 1, 2))
        assertEquals(saved, decodeProgress(encodeProgress(saved)))
    }

    @Test
    fun apiChoosesFilmOrSeriesPathsAndThrowsOnAnError() = runBlocking {
        assertEquals("Los Faros", Api(stub.url + "/").detail(series).title)
        assertEquals(listOf(0, 1, 2), api.seasons(series).seasons.map { it.season_number })
        assertEquals(listOf("720p"), api.streams(Movie("s2", "", "series"), 2, 1).streams.map { it.name })
        assertEquals(2, api.streams(film).streams.size)
        // A series requested as a film goes to the movie path, which the stub answers with 404,
        // and the thrown message carries that code.
        assertTrue(runCatching { api.detail(series.copy(type = "movie")) }.exceptionOrNull()!!.message!!.contains("404"))
    }

    @Test
    fun runShowsBusyThenTheErrorAndNeverACancellation() = runBlocking {
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>("viejo")
        val gate = CompletableDeferred<Unit>()
        coroutineScope {
            run(this, busy, error) { gate.await() }
            // yield lets the launched block start and reach the gate, so busy is already set and
            // the old error cleared while it waits.
            yield()
            assertEquals(true to null, busy.value to error.value)
            gate.complete(Unit)
        }
        assertEquals(false, busy.value)
        // An exception without a message becomes "Error de conexión", while one with a message,
        // such as error("sin red"), shows its own text.
        coroutineScope { run(this, busy, error) { throw IllegalStateException() } }
        assertEquals("Error de conexión", error.value)
        coroutineScope { run(this, busy, error) { error("sin red") } }
        assertEquals("sin red", error.value)
        error.value = null
        // A cancellation leaves error as it was, which is null here.
        coroutineScope { launch { run(this, busy, error) { throw CancellationException() } } }
        assertNull(error.value)
    }

    /**
     * These are fresh state holders, in the order that playNow and resume take them, and the
     * season starts at 1.
     */
    private class States {
        val playing = mutableStateOf<Playback?>(null)
        val session = mutableStateOf<Progress?>(null)
        val selected = mutableStateOf<Movie?>(null)
        val streams = mutableStateOf(listOf<Stream>())
        val seasons = mutableStateOf(listOf<Season>())
        val episodes = mutableStateOf(listOf<Episode>())
        val episode = mutableStateOf<Int?>(null)
        val season = mutableIntStateOf(1)
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
    }

    private fun States.playNow(scope: CoroutineScope, m: Movie) =
        playNow(api, playing, session, selected, streams, seasons, episodes, episode, season, scope, busy, error, m)

    private fun States.resume(scope: CoroutineScope, p: Progress) =
        resume(api, playing, session, selected, streams, seasons, episodes, episode, season, scope, busy, error, p)

    @Test
    fun playNowStartsSeriesAtTheFirstEpisodeOrOpensTheDetailWithoutAStream() = runBlocking {
        val s = States()
        coroutineScope { s.playNow(this, series) }
        assertEquals("Los Faros · T1:E1", s.playing.value!!.title)
        assertEquals(Progress(series, 0, 0, 1, 1), s.session.value)
        val none = States()
        // A film the stub has no stream for opens its detail instead, fully loaded, as the runtime
        // of 96 shows.
        coroutineScope { none.playNow(this, Movie("m4", "Noches de Cobre", "movie")) }
        assertNull(none.playing.value)
        assertEquals("Noches de Cobre", none.selected.value!!.title)
        assertEquals(96, none.selected.value!!.runtime)
    }

    @Test
    fun resumeStartsAtTheSavedPositionWithOrWithoutAnEpisode() = runBlocking {
        val s = States()
        coroutineScope { s.resume(this, Progress(series, 65_000, 180_000, 2, 1)) }
        assertEquals("Los Faros · T2:E1" to 65_000L, s.playing.value!!.let { it.title to it.startMs })
        // The stub names streams after the title, season, episode and source index, so this is the
        // first source of T2:E1.
        assertEquals("s1-s2e1-0.wav", s.playing.value!!.stream.url.substringAfterLast('/'))
        coroutineScope { s.resume(this, Progress(film, 30_000, 180_000)) }
        assertEquals("Marea Alta" to 30_000L, s.playing.value!!.let { it.title to it.startMs })
        // The new session keeps the position but starts with a length of 0.
        assertEquals(Progress(film, 30_000, 0), s.session.value)
    }

    @Test
    fun watchlistToggleAddsAtTheFrontAndRemovesAndIsStored() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("media", Context.MODE_PRIVATE)
        val list = mutableStateOf(listOf(film))
        // A new title goes to the front, and the stored list matches.
        toggleWatchlist(prefs, list, series)
        assertEquals(listOf(series, film), decodeWatchlist(prefs.getString("watchlist", null)))
        // A copy with a different title still removes the entry, so titles are matched by id, not
        // by whole equality.
        toggleWatchlist(prefs, list, film.copy(title = "otro"))
        assertEquals(listOf(series), list.value)
    }
}
