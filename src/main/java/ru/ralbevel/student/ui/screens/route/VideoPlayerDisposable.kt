/*
 * Cleans up when a Compose DisposableEffect leaves: it detaches the listener, stops and releases
 * the player, then restores the saved orientation.
 */
package ru.ralbevel.student.ui.screens.route

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoPlayerListener,
    private val previousOrientation: Int?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first keeps stop and release from writing player events into UI state.
        player.removeListener(listener)
        player.stop()
        player.release()
        // Restore the orientation that was active before the player took over
        if (previousOrientation != null && activity != null) {
            activity.requestedOrientation = previousOrientation
        }
    }
}
