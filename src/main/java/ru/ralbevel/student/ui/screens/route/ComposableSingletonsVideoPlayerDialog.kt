package ru.ralbevel.student.ui.screens.route

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$VideoPlayerDialogKt` {
    /**
     * Each icon here captures no state, so each lambda is built once and reused on every
     * recomposition of the dialog.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1757216872,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                // Skips only when bit 0 of changed is clear, bit 1 is set and the composer allows
                // skipping.
                composer.skipToGroupEnd()
            } else {
                // This close icon is white at 80% alpha. lambda_5 draws the same icon at full
                // white, so the two are separate instances.
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = Color.Companion.White.copy(alpha = 0.8f),
                )
            }
        } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            879047353,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // At 38 dp the play icon is drawn larger than Icon's default 24 dp.
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = "Смотреть",
                    tint = Color.Companion.White,
                    modifier = Modifier.Companion.size(38.dp),
                )
            }
        } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal var lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1635694080,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // These buttons show only an icon. The contentDescription text is what screen
                // readers announce.
                Icon(
                    imageVector = Icons.Rounded.Replay10,
                    contentDescription = "Назад 10 секунд",
                    tint = Color.Companion.White,
                )
            }
        } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal var lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1276279743,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Icon(
                    imageVector = Icons.Rounded.Forward10,
                    contentDescription = "Вперёд 10 секунд",
                    tint = Color.Companion.White,
                )
            }
        } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal var lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1412589860,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Закрыть",
                    tint = Color.Companion.White,
                )
            }
        } as Function2<Composer, Int, Unit>
}
