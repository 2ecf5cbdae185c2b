/*
 * Defines two composable lambdas for the mistakes screen: a refresh icon in semi-transparent white
 * and a header item for the mistakes list. The header is a rounded card on a soft red background,
 * with an error icon next to a two-line title and subtitle. A 10dp spacer follows the card so the
 * next list row does not touch it. The header is typed as a LazyItemScope extension, so it needs a
 * lazy-list item receiver and fits directly as item content, for example item(content =
 * mistakesHeader).
 */
package ru.ralbevel.student.ui.screens.mistakes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft

// Refresh button icon
internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = "Обновить",
        tint = Color.White.copy(alpha = 0.7f),
    )
}

// Header item of the mistakes list
internal val mistakesHeader: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(color = VectorRedSoft)
            .padding(all = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription because it is decorative, so screen readers
        // announce only the two texts beside it.
        Icon(
            imageVector = Icons.Rounded.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(size = 22.dp),
            tint = VectorRed,
        )
        // Puts 10dp between the 22dp icon and the text column.
        Spacer(modifier = Modifier.width(width = 10.dp))
        // weight(1f) gives the column all the Row width left after the icon and spacer, so long
        // text wraps inside the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The explicit fontSize replaces the size from titleMedium, while the rest of that
            // style still applies.
            Text(
                text = "Повторите слабые места",
                color = VectorInk,
                fontSize = 13.5.sp,
                style = MaterialTheme.typography.titleMedium,
            )
            // The subtitle uses the same override pattern as the title, with a smaller size and
            // the muted color.
            Text(
                text = "Тест соберётся только из ваших ошибок",
                color = VectorMuted,
                fontSize = 11.sp,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Spacer(modifier = Modifier.height(height = 10.dp))
}
