package ru.ralbevel.student.ui.screens.route

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PlayPauseIcon(
    private val isPlayingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes only this icon recompose when playback changes. It shows
        // and announces Pause while playing, which is the action a tap takes.
        Icon(
            if (isPlayingState.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = if (isPlayingState.value) "Пауза" else "Воспроизвести",
            tint = Color.White,
        )
    }
}
