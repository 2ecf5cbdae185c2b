/*
 * Renders a white fullscreen toggle icon from a shared flag; callers invoke an instance like a
 * composable, and reading the flag inside ties recomposition to it.
 */
package ru.ralbevel.student.ui.screens.route

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class FullscreenIcon(
    private val isFullscreenState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // While the flag is true it shows the exit glyph and label, otherwise the enter ones.
        Icon(
            if (isFullscreenState.value) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
            contentDescription = if (isFullscreenState.value) "Выйти из полного экрана" else "На весь экран",
            tint = Color.White,
        )
    }
}
