/*
 * One test for each job of the app, run from MainActivity as a user would, against the stub
 * catalog server (stubs/) started on a free port and set through the `server` preference.
 */
package app.minenex

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.minenex.stubs.CatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.io.File
import java.time.Duration

/**
 * The tall 480×2400 dp screen lets lazy lists compose more rows at once, so texts far down the
 * home page can be found without scrolling. The TV test replaces these qualifiers with its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class JobsTest {
    /**
     * An empty rule starts no activity: each test seeds the preferences first and then launches
     * MainActivity itself, so the seeded values are in place from the first frame.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Port 0 lets the JDK pick a free port. JUnit builds a new instance for each test, so every
     * test gets its own stub server.
     */
    private val stub = CatalogServer(File("stubs"), 0)
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("media", Context.MODE_PRIVATE)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        scenario.close()
        stub.stop()
    }

    /**
     * Every key is overwritten, and commit() writes synchronously, so the values are stored before
     * the activity starts. Empty lists are stored encoded, not removed.
     */
    private fun launch(server: String = stub.url, progress: List<Progress> = emptyList(), watchlist: List<Movie> = emptyList()) {
        prefs.edit().putString("server", server).putString("progress", encodeProgress(progress))
            .putString("watchlist", encodeWatchlist(watchlist)).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * This waits up to 10 s for at least one matching node. By default the whole text must match,
     * and on timeout waitUntil throws, which fails the test.
     */
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        see(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * This checks at once without waiting, so callers first see() a text that appears only after
     * the change, as the filter test does before each gone().
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).assertCountEquals(0)

    /** Tabs are tapped in the bar, the last node with their label (the hero has a Mi lista too). */
    private fun tab(label: String) {
        see(label)
        rule.onAllNodesWithText(label).onLast().performClick()
    }

    /**
     * This runs on the main thread and goes through the dispatcher, as the system back key does.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startLoadsHomeWithHeroAndSections() {
        launch()
        see("HORIZONTE ROJO")
        listOf("Tendencias", "Marea Alta", "Órbita", "Jardín de Invierno").forEach { see(it) }
    }

    @Test
    fun homeFilterHidesOtherTypesAndEmptySections() {
        launch()
        // The first tap leaves only films: Marea Alta stays, while the series Órbita and Los Faros
        // go. The second tap leaves only series.
        click("Mostrar")
        see("Marea Alta")
        gone("Órbita")
        gone("Los Faros")
        click("Mostrar")
        see("Órbita")
        gone("Marea Alta")
    }

    @Test
    fun heroPlaysAndTogglesList() {
        launch()
        see("HORIZONTE ROJO")
        click("Mi lista")
        see("En mi lista")
        // The carousel may have moved on: whichever title it showed is the one saved and played.
        val saved = decodeWatchlist(prefs.getString("watchlist", null)).single()
        click("Reproducir")
        // A series starts at its first episode, so its title line ends in " · T1:E1".
        see(saved.title + if (saved.type == "series") " · T1:E1" else "")
        // 3:00 is the length of the stub's three-minute stream, shown once the player has loaded
        // it.
        see("3:00")
    }

    @Test
    fun detailLoadsSourcesTabsAndRelated() {
        launch()
        click("Marea Alta")
        see("FUENTES DISPONIBLES  ·  2")
        see("720p")
        click("Detalles")
        see("“El mar no olvida.”")
        click("Relacionadas")
        gone("Noches de Cobre")
        click("Jardín de Invierno")
        see("JARDÍN DE INVIERNO")
        see("FUENTES DISPONIBLES  ·  1")
    }

    @Test
    fun seriesPicksSeasonAndEpisode() {
        launch()
        click("Los Faros")
        see("Episodios")
        see("1. La llegada")
        click("Temporada 1")
        click("Temporada 2")
        see("1. Marea muerta")
        gone("1. La llegada")
        click("2. Señales")
        see("FUENTES · EPISODIO 2  ·  1")
        click("1080p")
        see("Los Faros · T2:E2")
    }

    /** The player's position label, once its poll has run. */
    private fun clock(): String {
        rule.mainClock.advanceTimeBy(600)
        // The node holding the 3:00 length also merges the position text, and the second of its
        // texts is the one returned.
        return rule.onNodeWithText("3:00", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][1].text
    }

    private fun player(): Player? {
        // This does a depth-first search of the view tree for the first PlayerView.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var player: Player? = null
        scenario.onActivity { player = find(it.window.decorView)?.player }
        return player
    }

    /**
     * The player's loop runs on the fake clock, which the wait moves; under Robolectric the emulated
     * audio output then plays a stream to its end at once, so once ready the test pauses it and
     * seeks with the app's slider.
     */
    private fun holdAt(fraction: Float) {
        rule.waitUntil(10_000) {
            // Player.STATE_READY is 3 and STATE_ENDED is 4, so a stream already played to its end
            // also passes. A missing player counts as 0 and keeps the wait going.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            (player()?.playbackState ?: 0) >= Player.STATE_READY &&
                rule.onAllNodesWithText("3:00", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Pausing holds the position still, so the seek below and the clock checks read stable
        // values.
        scenario.onActivity { player()!!.pause() }
        // The slider takes a fraction of the length: 0.5 of 180 s lands on 1:30, and 0.25 lands on
        // 45 s.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }
    }

    @Test
    fun playerShowsControlsHidesOverlayAndExits() {
        launch()
        click("Marea Alta")
        click("720p")
        see("Marea Alta")
        holdAt(0.5f)
        assertEquals("1:30", clock())
        // Of the two "10" buttons, the second skips forward (1:30 to 1:40) and the first skips
        // back (1:40 to 1:30).
        rule.onAllNodesWithText("10")[1].performClick()
        assertEquals("1:40", clock())
        rule.onAllNodesWithText("10")[0].performClick()
        assertEquals("1:30", clock())
        // A tap at the centre toggles playback, and because holdAt paused the player, it plays
        // again.
        rule.onRoot().performTouchInput { click(center) }
        assertTrue(player()!!.playWhenReady)
        // A tap lower down, at three quarters of the height, hides the overlay, and the title
        // disappears with it.
        rule.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.75f)) }
        gone("Marea Alta")
        // The player is kept before leaving, because after back there is no PlayerView left to
        // find it through.
        val exo = player() as ExoPlayer
        back()
        see("FUENTES DISPONIBLES  ·  2")
        assertTrue(exo.isReleased)
    }

    @Test
    fun leavingThePlayerRecordsProgress() {
        launch()
        click("Jardín de Invierno")
        click("720p")
        holdAt(0.25f)
        back()
        see("FUENTES DISPONIBLES  ·  1")
        back()
        see("Para seguir viendo")
        val saved = decodeProgress(prefs.getString("progress", null)).single()
        // 0.25 of 180 000 ms gives the 45 000 ms position. The 135 000 ms left make "3m
        // restantes", with minutes rounded up.
        assertEquals(listOf("m5", 45_000L, 180_000L), listOf(saved.movie.id, saved.position, saved.duration))
        see("3m restantes")
    }

    @Test
    fun continueWatchingResumesAtTheSavedEpisodeAndPosition() {
        // 115 000 ms are left of this episode, which rounds up to 2 minutes.
        launch(progress = listOf(Progress(Movie("s1", "Los Faros", "series"), 65_000, 180_000, 1, 2)))
        see("T1:E2  ·  2m restantes")
        click("Los Faros")
        see("Los Faros · T1:E2")
    }

    @Test
    fun watchlistTogglesFiltersAndIsKeptAcrossLaunches() {
        launch()
        click("Los Faros")
        // The button toggles between this label and "✓  En mi lista", and the detail stays open.
        click("＋  Volver a la Lista")
        see("✓  En mi lista")
        see("1. La llegada")
        back()
        click("Marea Alta")
        click("＋  Volver a la Lista")
        see("FUENTES DISPONIBLES  ·  2")
        back()
        tab("Mi lista")
        see("Los Faros")
        click("Películas")
        gone("Los Faros")
        see("Marea Alta")
        // The latest addition comes first, since Marea Alta was added after Los Faros.
        assertEquals(listOf("m1", "s1"), decodeWatchlist(prefs.getString("watchlist", null)).map { it.id })
    }

    @Test
    fun exploreBrowsesGenresAndSearches() {
        launch()
        tab("Explorar")
        click("Misterio")
        see("3 títulos")
        see("Noches de Cobre")
        gone("Marea Alta")
        // No home row holds this title: only the server's search finds it.
        rule.onNode(hasSetTextAction()).performTextInput("sombras")
        rule.mainClock.advanceTimeBy(400)
        // The stub's search matches titles by substring, ignoring case, so "sombras" finds only
        // Sombras del Sur.
        see("1 títulos")
        click("Series")
        see("Sin resultados.")
        click("Todo")
        click("Sombras del Sur")
        see("FUENTES DISPONIBLES  ·  1")
    }

    @Test
    fun seriesTabListsOnlySeriesByGenre() {
        launch()
        tab("Series")
        see("SERIES")
        see("Comedia")
        gone("Marea Alta")
        click("Comedia")
        see("Órbita")
        gone("Los Faros")
    }

    @Test
    fun profileShowsCountsAndLinks() {
        val marea = Movie("m1", "Marea Alta", "movie")
        launch(progress = listOf(Progress(marea, 20_000, 180_000)), watchlist = listOf(marea, Movie("s2", "Órbita", "series")))
        click("Perfil")
        // One history entry and two list entries are shown here as counts.
        see("1 títulos")
        see("2 títulos")
        see(stub.url)
        click("Mi lista")
        see("Órbita")
    }

    @Test
    fun serverPageRefusesABadAddressAndReloadsFromAGoodOne() {
        val other = CatalogServer(File("stubs"), 0)
        launch()
        click("Perfil")
        click("Servidor")
        // An address without a scheme is refused, and the stored server keeps the old one.
        rule.onNode(hasSetTextAction()).performTextReplacement("localhost:${other.port}")
        click("Guardar")
        see("La URL debe iniciar con http:// o https://")
        assertEquals(stub.url, prefs.getString("server", null))
        rule.onNode(hasSetTextAction()).performTextReplacement(other.url)
        click("Guardar")
        // The first stub stops before the wait, so the home page can only come from the other one.
        stub.stop()
        see("HORIZONTE ROJO")
        assertEquals(other.url, prefs.getString("server", null))
        other.stop()
    }

    @Test
    fun historyListsResumesAndRemoves() {
        launch(progress = listOf(
            Progress(Movie("s2", "Órbita", "series"), 30_000, 180_000, 2, 1),
            Progress(Movie("m1", "Marea Alta", "movie"), 20_000, 180_000),
        ))
        click("Perfil")
        click("Historial")
        see("T2:E1  ·  3m restantes")
        // The row node carries the merged title, so the only clickable node below it is the remove
        // button.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Marea Alta"))).performClick()
        gone("Marea Alta")
        click("Órbita")
        see("Órbita · T2:E1")
    }

    @Test
    fun backClosesDetailThenPagesThenTab() {
        launch()
        click("Marea Alta")
        see("FUENTES DISPONIBLES  ·  2")
        back()
        gone("Detalles")
        tab("Explorar")
        click("Perfil")
        click("Historial")
        back()
        see("Servidor")
        back()
        see("GÉNEROS")
        back()
        see("Tendencias")
    }

    @Test
    fun failedLoadShowsTheBannerUntilTapped() {
        // Under /nada no stub path matches, so every catalog request answers 404, and the banner
        // text carries that code.
        launch(server = stub.url + "/nada")
        see("404", substring = true)
        rule.onNodeWithText("404", substring = true).performClick()
        gone("404")
    }

    @Test
    @Config(qualifiers = "w960dp-h1600dp-television")
    fun tvShowsTheTabsOnTopOnEveryTab() {
        launch()
        see("HORIZONTE ROJO")
        gone("Perfil")
        click("Explorar")
        see("GÉNEROS")
        click("Series")
        see("Comedia")
        click("Inicio")
        click("Marea Alta")
        click("720p")
        see("3:00")
    }
}
