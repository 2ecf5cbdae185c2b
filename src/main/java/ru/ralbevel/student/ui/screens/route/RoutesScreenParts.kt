/*
 * Builds the dark header card for the routes list. It is a composable lambda with a LazyItemScope
 * receiver, so it can be passed as the content of a lazy list item. The card stacks a map badge, a
 * title and a dimmed subtitle. It captures no state and is created once, when the object loads.
 */
package ru.ralbevel.student.ui.screens.route

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.ui.components.IconBadge
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorInkSoft

internal object RoutesScreenParts {
    /**
     * Modifier order matters here. The box fills the width, then is clipped to 22 dp corners, then
     * painted with the gradient, so the gradient stays inside the rounded shape. Padding is
     * applied last, so the 18 dp inset moves only the content, and the gradient still covers the
     * whole card. With no start or end given, linearGradient runs from the top-left corner to the
     * bottom-right one.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(22.dp))
                            .background(
                                brush =
                                    Brush.linearGradient(
                                        colors =
                                            listOf(
                                                VectorInk,
                                                VectorInkSoft,
                                            ),
                                    ),
                            ).padding(horizontal = 18.dp, vertical = 18.dp),
                ) {
                    // Top and Start are already Column's defaults, so these arguments only make
                    // the layout explicit.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The arguments are positional. The two Color values are white and white
                        // at 12% alpha, so swapping them in IconBadge's parameter list would still
                        // compile but would change the badge.
                        IconBadge(
                            Icons.Rounded.Map,
                            Color.White,
                            Color.White.copy(alpha = 0.12f),
                            42.dp,
                        )
                        // The 12 dp gap sets the badge apart from the title, while only 4 dp
                        // separates the title from the subtitle.
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "Экзаменационные маршруты",
                            style = MaterialTheme.typography.titleLarge,
                            color = Color.White,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The subtitle is white at 55% alpha so it reads as secondary against the
                        // dark gradient. Its 18 sp line height replaces the one from bodySmall,
                        // which spaces out wrapped lines.
                        Text(
                            text = "Изучите сложные места заранее: видео проезда, порядок действий и частые ошибки.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.55f),
                            lineHeight = 18.sp,
                        )
                    }
                }
    }
}
