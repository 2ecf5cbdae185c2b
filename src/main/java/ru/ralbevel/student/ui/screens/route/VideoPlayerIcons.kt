package ru.ralbevel.student.ui.screens.route

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object VideoPlayerIcons {
    /**
     * Each icon here captures no state, so each lambda is built once and reused on every
     * recomposition of the dialog (playIcon: of the point's video tile, which opens it).
     */
    internal val closeIconDimmed: @Composable () -> Unit = {
                // This close icon is white at 80% alpha. closeIcon draws the same icon at full
                // white, so the two are separate instances.
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = Color.White.copy(alpha = 0.8f),
                )
    }

    internal val playIcon: @Composable () -> Unit = {
                // At 38 dp the play icon is drawn larger than Icon's default 24 dp.
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = "Смотреть",
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
    }

    internal val replay10Icon: @Composable () -> Unit = {
                // These buttons show only an icon. The contentDescription text is what screen
                // readers announce.
                Icon(
                    imageVector = Icons.Rounded.Replay10,
                    contentDescription = "Назад 10 секунд",
                    tint = Color.White,
                )
    }

    internal val forward10Icon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Rounded.Forward10,
                    contentDescription = "Вперёд 10 секунд",
                    tint = Color.White,
                )
    }

    internal val closeIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = Color.White,
                )
    }
}
