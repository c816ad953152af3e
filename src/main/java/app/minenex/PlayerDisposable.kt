/*
 * Ends a Compose disposable effect by detaching the listener and then releasing the player.
 */
package app.minenex

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, while the player is still usable.
        exo.removeListener(listener)
        exo.release()
    }
}
