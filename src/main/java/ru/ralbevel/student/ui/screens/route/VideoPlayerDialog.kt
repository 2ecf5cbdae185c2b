/*
 * Plays a video in a dialog that fills the window: an ExoPlayer built for the URL, a TextureView
 * bound to it, a polled progress bar and a row of transport buttons. The play state, duration and
 * error live in state holders that are passed to VideoPlayerListener. That listener is attached in
 * a DisposableEffect, and VideoPlayerDisposable receives it together with the player, the activity
 * and the saved orientation. The mute and fullscreen buttons flip their own state, and fullscreen
 * also switches the activity's orientation.
 */
package ru.ralbevel.student.ui.screens.route

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import ru.ralbevel.student.ui.theme.VectorRed

/**
 * Plays a route point's video full screen with ExoPlayer. The player lives as long as the dialog
 * and is released, with the screen orientation restored, when it closes.
 */
@Composable
fun VideoPlayerDialog(url: String, title: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Keyed on url, so a new URL builds a new player. The DisposableEffect below is keyed on the
    // player, so its disposal runs for the old one. playWhenReady starts playback as soon as
    // preparation finishes.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // These are kept as MutableState objects rather than delegated vars, so the listener and the
    // icon classes can share the same holders.
    val isPlaying = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val fullscreen = remember { mutableStateOf(false) }
    val duration = remember { mutableLongStateOf(0L) }
    val playerError = remember { mutableStateOf<String?>(null) }
    var position by remember { mutableLongStateOf(0L) }
    // This is captured once, before any fullscreen toggle. It is null when the context is not an
    // Activity, and the orientation changes below are then skipped.
    val previousOrientation = remember { activity?.requestedOrientation }

    DisposableEffect(player) {
        val listener = VideoPlayerListener(isPlaying, player, duration, playerError)
        player.addListener(listener)
        // The returned object runs its disposal when the dialog leaves composition or the player
        // changes.
        VideoPlayerDisposable(player, listener, previousOrientation, activity)
    }
    // The player reports no position changes, so the progress bar reads it twice a second.
    LaunchedEffect(player) {
        // The loop ends when the effect is cancelled, because delay is a cancellation point.
        while (true) {
            position = player.currentPosition
            delay(500)
        }
    }
    // Built once around the shared state holders, so the icons follow state changes without being
    // recreated.
    val playPauseIcon = remember { PlayPauseIcon(isPlaying) }
    val muteIcon = remember { MuteIcon(muted) }
    val fullscreenIcon = remember { FullscreenIcon(fullscreen) }

    // Turning off the platform default width lets the black column fill the whole window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title?.takeIf { it.isNotBlank() } ?: "Видео",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                IconButton(onClick = onDismiss, content = VideoPlayerIcons.closeIcon)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val error = playerError.value
                // A player error replaces the video surface with the message and a dimmed close
                // button.
                if (error != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error, color = Color.White.copy(alpha = 0.8f), textAlign = TextAlign.Center,
                            modifier = Modifier.padding(24.dp))
                        IconButton(onClick = onDismiss, content = VideoPlayerIcons.closeIconDimmed)
                    }
                } else {
                    // factory runs once per view and binds the new TextureView to the player.
                    // Fullscreen only changes the modifier, from a 16:9 box to the full area.
                    AndroidView(
                        factory = { TextureView(it).also(player::setVideoTextureView) },
                        modifier = if (fullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    )
                }
            }
            val total = duration.longValue
            LinearProgressIndicator(
                progress = { if (total > 0) (position.toFloat() / total).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = VectorRed,
                trackColor = Color.White.copy(alpha = 0.2f),
            )
            Text(
                "${formatMs(position)} / ${formatMs(total)}",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L)) },
                    content = VideoPlayerIcons.replay10Icon,
                )
                // This reads player.isPlaying directly rather than the state holder, so the toggle
                // follows the player's actual state.
                IconButton(onClick = { if (player.isPlaying) player.pause() else player.play() }) { playPauseIcon() }
                IconButton(
                    onClick = { player.seekTo(player.currentPosition + 10_000L) },
                    content = VideoPlayerIcons.forward10Icon,
                )
                // Volume switches between 0 and 1 only, so unmuting always restores full volume.
                IconButton(onClick = {
                    muted.value = !muted.value
                    player.volume = if (muted.value) 0f else 1f
                }) { muteIcon() }
                IconButton(onClick = {
                    fullscreen.value = !fullscreen.value
                    activity?.requestedOrientation = if (fullscreen.value) {
                        // Sensor landscape allows either landscape side. Leaving fullscreen
                        // restores the saved orientation, or unspecified when none was saved.
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else {
                        previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }) { fullscreenIcon() }
            }
        }
    }
}

/** 83 000 ms gives "1:23". */
private fun formatMs(ms: Long): String {
    // Integer division truncates, and minutes are not rolled into hours: 3 723 000 ms gives
    // "62:03".
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
