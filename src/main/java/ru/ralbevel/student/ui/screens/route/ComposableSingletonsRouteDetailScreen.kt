package ru.ralbevel.student.ui.screens.route

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.ui.theme.vectorLine
import ru.ralbevel.student.ui.theme.vectorMuted

internal object `ComposableSingletons$RouteDetailScreenKt` {
    /**
     * Built once when the object loads and shared by every caller, since the body captures no
     * state. The suppression covers the unchecked cast to Function3.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            765828120,
            false,
        ) { _: LazyItemScope, composer: Composer, changed: Int ->
            if (changed and 0x11 == 0x10 && composer.skipping) {
                // Skips only when bit 0 of changed (forced recompose) is clear, bit 4 is set and
                // the composer allows skipping. Otherwise the hint is redrawn.
                composer.skipToGroupEnd()
            } else {
                Text(
                    text = "Нажмите на точку на карте или в списке — откроется разбор с видео.",
                    style = MaterialTheme.typography.bodySmall,
                    color = vectorMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The handle is a 40 by 4 dp pill. CircleShape on a 4 dp tall box rounds each end to a 2 dp
     * radius.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1740274611,
            false,
        ) { composer: Composer, changed: Int ->
            if (changed and 0x3 == 0x2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                Box(
                    Modifier
                        .padding(top = 10.dp, bottom = 4.dp)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(CircleShape)
                        .background(vectorLine),
                )
            }
        } as Function2<Composer, Int, Unit>
}
