/*
 * Mirrors ExoPlayer events into Compose state (playing flag, duration once ready, error text), so
 * the player UI recomposes from them.
 */
package ru.ralbevel.student.ui.screens.route

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationState: MutableLongState,
    private val playerErrorState: MutableState<String?>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Duration can still be unknown when ready, reported as the negative C.TIME_UNSET, so
            // it is clamped to 0.
            durationState.longValue = player.duration.coerceAtLeast(0L)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Every error gets this one message; its details are dropped.
        playerErrorState.value = "Не удалось воспроизвести видео. Проверьте интернет."
    }
}
