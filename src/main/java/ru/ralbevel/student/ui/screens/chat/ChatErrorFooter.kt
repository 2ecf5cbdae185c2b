/*
 * Shows the chat's error banner as one lazy-list item. It reads its text from vm.error and runs
 * vm.retry from a small chip on the right. The class holds only the view model and has no state of
 * its own. Content is an extension on LazyItemScope, so it can only be called inside an item block
 * of a lazy list.
 */
package ru.ralbevel.student.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft

internal class ChatErrorFooter(private val vm: ChatViewModel) {
    // Плашка с текстом ошибки и кнопкой «Ещё раз», вызывающей vm.retry().
    @Composable
    fun LazyItemScope.Content() {
        // The clip comes before the background, so the soft red fill follows the 14dp rounded
        // shape. The padding comes after the background, so it adds space inside the red fill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(VectorRedSoft)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(16.dp), tint = VectorRed)
            Spacer(Modifier.width(7.dp))
            // A null vm.error is shown as an empty string, so the banner keeps its layout.
            // weight(1f) gives the text all the width the icon and chip leave free, which pushes
            // the retry chip to the end of the row.
            Text(
                vm.error ?: "",
                Modifier.weight(1f),
                color = Color(0xFFB00022),
                fontSize = 11.5.sp,
                style = MaterialTheme.typography.bodySmall,
            )
            // While vm stays the same, remember(vm) gives clickable the same function reference on
            // every recomposition. A different vm produces a new reference bound to that vm.
            val onRetry = remember(vm) { vm::retry }
            // clickable comes after clip and background, so the ripple and the tap area match the
            // rounded white chip. The padding that follows it stays inside the tap area.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Refresh, null, Modifier.size(13.dp), tint = VectorRed)
                Spacer(Modifier.width(4.dp))
                Text(
                    "Ещё раз",
                    color = VectorRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
