/*
 * Copies player events into two Compose states, playing and buffering.
 */
package app.minenex

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PlayerListener(
    private val playingState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        playingState.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // True only while buffering; reaching any other state clears it.
        bufferingState.value = state == Player.STATE_BUFFERING
    }
}
