/*
 * Holds two composable lambdas kept as fields of one object for the route detail screen: a small
 * muted hint line and a thin rounded bar. pointsHint takes a LazyItemScope receiver, so it fits as
 * the content of a lazy list item. sheetDragHandle takes no receiver and draws no text.
 */
package ru.ralbevel.student.ui.screens.route

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted

internal object RouteDetailScreenParts {
    /**
     * Built once when the object loads and shared by every caller, since the body captures no
     * state.
     */
    internal val pointsHint: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "Нажмите на точку на карте или в списке — откроется разбор с видео.",
                    style = MaterialTheme.typography.bodySmall,
                    color = VectorMuted,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
    }

    /**
     * Padding comes before size, so the visible bar is 40 by 4 dp inside an 18 dp tall slot (10 +
     * 4 + 4). Clip comes before background, so the fill is cut to a capsule with 2 dp round ends.
     */
    internal val sheetDragHandle: @Composable () -> Unit = {
                Box(
                    Modifier
                        .padding(top = 10.dp, bottom = 4.dp)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(CircleShape)
                        .background(VectorLine),
                )
    }
}
