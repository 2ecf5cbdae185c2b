/*
 * Renders a white speaker icon from a shared muted flag, invoked like a composable so it
 * recomposes when the flag changes.
 */
package ru.ralbevel.student.ui.screens.route

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class MuteIcon(
    private val mutedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only the glyph follows the flag; the label never changes.
        Icon(
            if (mutedState.value) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
            contentDescription = "Звук",
            tint = Color.White,
        )
    }
}
