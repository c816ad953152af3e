/*
 * Shows a full-screen video player for a Playback: one ExoPlayer per stream URL plays into a
 * PlayerView, and a Compose overlay draws the controls on top. Player listener callbacks and a 500
 * ms polling loop copy the playing, buffering, position and duration values into Compose state,
 * and the overlay reads that state. While playing, the overlay hides itself after 3.5 s without
 * input; key presses and control use bump an activity counter that restarts this timer. On TV,
 * focus moves between the play/pause button and the root box as the overlay shows and hides, and
 * every exit path reports position and duration through onExit.
 */
package app.minenex

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MinenexPlayer(playback: Playback, tv: Boolean, onExit: (Long, Long) -> Unit) {
    val context = LocalContext.current
    // Keyed on the URL alone, so a new URL builds a new player, while changes to title or startMs
    // keep the existing one.
    val exo = remember(playback.stream.url) {
        ExoPlayer.Builder(context).build().apply {
            val item = MediaItem.Builder()
                .setUri(playback.stream.url)
                .also { b ->
                    when (playback.stream.protocol) {
                        "hls" -> b.setMimeType("application/x-mpegURL")
                        "dash" -> b.setMimeType("application/dash+xml")
                    }
                }
                .build()
            setMediaItem(item, playback.startMs)
            prepare()
            // Playback starts as soon as preparation finishes, which is why the playing and
            // buffering states below begin as true.
            playWhenReady = true
        }
    }

    var playing by remember { mutableStateOf(true) }
    var buffering by remember { mutableStateOf(true) }
    // Seeded with startMs so the slider shows the resume point before the first poll.
    var position by remember { mutableLongStateOf(playback.startMs) }
    // Zero means the duration is not yet known; in that case the slider is disabled and its
    // fraction stays at 0.
    var duration by remember { mutableLongStateOf(0L) }
    // Holds the slider fraction in 0..1 while the user drags and is null otherwise; while it is
    // set, it overrides the polled position and stops auto-hide.
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    var visible by remember { mutableStateOf(true) }
    // Used only as a key of the hide effect, so incrementing it restarts the 3.5 s countdown.
    var activity by remember { mutableIntStateOf(0) }

    // While the overlay is hidden, the root box takes focus so key presses still reach its
    // onPreviewKeyEvent handler.
    val root = remember { FocusRequester() }
    val primary = remember { FocusRequester() }

    // exo.duration is negative until it is known, so it is clamped to 0.
    val finish = {
        onExit(exo.currentPosition, exo.duration.coerceAtLeast(0))
    }

    // The listener is removed and the player released when the composable leaves or when exo is
    // replaced, so an old player neither writes into this state nor plays on.
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
            override fun onPlaybackStateChanged(state: Int) {
                // Only STATE_BUFFERING sets the flag; the ready, ended and idle states all clear
                // it.
                buffering = state == Player.STATE_BUFFERING
            }
        }
        exo.addListener(listener)
        PlayerDisposable(exo, listener)
    }

    // Position changes reach Compose only through this 500 ms poll, so the slider and clock update
    // in half-second steps.
    LaunchedEffect(exo) {
        while (true) {
            position = exo.currentPosition
            duration = exo.duration.coerceAtLeast(0)
            delay(500)
        }
    }

    // Any change to these keys cancels the pending delay and starts a new one. For example, a key
    // press 3 s after the overlay appears increments activity, so the overlay now hides 3.5 s
    // after that press. The overlay never auto-hides while paused or scrubbing.
    LaunchedEffect(visible, playing, activity, scrubbing) {
        if (visible && playing && scrubbing == null) {
            delay(3500)
            visible = false
        }
    }

    LaunchedEffect(visible) {
        if (tv) {
            (if (visible) primary else root).requestFocus()
        }
    }

    // Intercepts system back, reports the position and duration, and leaves closing the screen to
    // the caller.
    BackHandler { finish() }

    fun bump() { visible = true; activity++ }
    // Clamps the target to [0, duration]. At 4 s, a -10 s seek gives -6000, which becomes 0. With
    // a 60000 ms duration, seeking +10 s from 55000 gives 65000, which becomes 60000. The upper
    // clamp is skipped while duration is still 0.
    fun seekBy(ms: Long) {
        var target = exo.currentPosition + ms
        if (target < 0) target = 0
        if (duration > 0) target = target.coerceAtMost(duration)
        exo.seekTo(target)
        // Restarts the hide countdown without changing visibility.
        activity++
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(root)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key != Key.Back) {
                    // The event is consumed only when the overlay was hidden, so the first key
                    // press just reveals the controls and does not activate the focused button.
                    // Back is excluded so that BackHandler handles it, and key-up events always
                    // pass through.
                    val newlyVisible = !visible
                    bump()
                    newlyVisible
                } else false
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { visible = !visible },
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once, and useController is off because the overlay below
                    // provides all the controls.
                    player = exo
                    useController = false
                    setShutterBackgroundColor(Color.Black.toArgb())
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // This spinner appears only while the overlay is hidden; when the overlay is visible, the
        // play button shows its own spinner instead.
        if (buffering && !visible) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = MinenexColors.Gold,
            )
        }

        AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
            // A translucent black scrim behind the controls keeps them readable over bright video.
            Box(Modifier.fillMaxSize().background(Color(0x99000000)).statusBarsPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = finish) { BackIcon() }
                    Text(
                        playback.title,
                        color = MinenexColors.Ivory,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Row(
                    Modifier.align(Alignment.Center),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                ) {
                    IconButton(onClick = { seekBy(-10_000) }, modifier = Modifier.size(56.dp)) {
                        RewindIcon()
                    }
                    // The focus target for TV while the overlay is visible.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(MinenexColors.Gold)
                            .focusRequester(primary)
                            .clickable {
                                // Reads exo.isPlaying directly instead of the polled state, so
                                // rapid taps act on the player's current state.
                                if (exo.isPlaying) exo.pause() else exo.play()
                                activity++
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (buffering) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = MinenexColors.Black,
                                strokeWidth = 2.5.dp,
                            )
                        } else {
                            MinenexIcon(
                                if (playing) IconKind.Pause else IconKind.Play,
                                tint = MinenexColors.Black,
                                size = 28.dp,
                            )
                        }
                    }
                    IconButton(onClick = { seekBy(10_000) }, modifier = Modifier.size(56.dp)) {
                        ForwardIcon()
                    }
                }

                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                ) {
                    // The drag fraction is used while scrubbing; otherwise the fraction is
                    // position over duration. For example, 30000 of 120000 gives 0.25.
                    val shown =
                        scrubbing ?: if (duration > 0) position.toFloat() / duration else 0f
                    Slider(
                        value = shown.coerceIn(0f, 1f),
                        onValueChange = { scrubbing = it },
                        onValueChangeFinished = {
                            scrubbing?.let { exo.seekTo((it * duration).toLong()) }
                            scrubbing = null
                        },
                        enabled = duration > 0,
                        thumb = {
                            Box(Modifier.size(14.dp).clip(CircleShape).background(MinenexColors.Gold))
                        },
                        track = { state ->
                            SliderDefaults.Track(
                                sliderState = state,
                                colors = SliderDefaults.colors(
                                    activeTrackColor = MinenexColors.Gold,
                                    inactiveTrackColor = MinenexColors.Ivory.copy(alpha = 0.3f),
                                ),
                            )
                        },
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Computed from the shown fraction, so while dragging this label previews
                        // the target time rather than the playing position.
                        Text(formatClock((duration * shown).toLong()), color = MinenexColors.Ivory, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(formatClock(duration), color = MinenexColors.Ivory.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
