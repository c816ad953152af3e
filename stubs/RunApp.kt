/*
 * Starts the app as a user would, outside the tests: MainActivity under Robolectric, which is its
 * host here, pointed through the app's own setting (the `server` key of the "media" preferences)
 * at the catalog server given as the first argument. Once the home has loaded it prints the text
 * on the screen and writes a PNG of it to target/screen.png.
 * Start: RunAppKt <server address>
 */
package app.minenex.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.minenex.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("media", Context.MODE_PRIVATE)
            .edit().putString("server", System.getProperty("minenex.server")).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Whatever the screen shows after 20 s is printed, loaded or not.
        runCatching { rule.waitUntil(20_000) { screenText(rule.onRoot().fetchSemanticsNode()).any { it == "Reproducir" } } }
        // A moment for the artwork to arrive.
        repeat(20) { Thread.sleep(100); rule.waitForIdle() }
        println(screenText(rule.onRoot().fetchSemanticsNode()).joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG: target/screen.png")
        }
    }

    private fun screenText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { screenText(it) }
}

fun main(args: Array<String>) {
    // A system property, since Robolectric loads this file again in its own class loader.
    System.setProperty("minenex.server", args.first())
    val result = JUnitCore.runClasses(RunApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
