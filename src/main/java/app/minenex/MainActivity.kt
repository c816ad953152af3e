/*
 * The start: sets App going with the real player; tv comes from the device's UI mode.
 */
package app.minenex

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        setContent { App("http://localhost:8099", tv) { playback, onExit -> MinenexPlayer(playback, tv, onExit) } }
    }
}
