/*
 * The notifications screen: DarkHeader with an unread count and a mark-all action, then one of
 * loading, error, empty or list states, all driven by NotificationsViewModel. The screen keeps no
 * state of its own; every value it shows is read from the ViewModel on each recomposition. Actions
 * go the other way: tapping a card calls markRead for that item, the header button calls markAll,
 * and retry calls load.
 */
package ru.ralbevel.student.ui.screens.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.NotificationItem
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.util.formatDateTime

@Composable
fun NotificationsScreen(repo: StudentRepository, onBack: () -> Unit) {
    // viewModel() returns the ViewModel scoped to the current owner, so it survives recomposition
    // and the factory is used only when none exists yet.
    val vm: NotificationsViewModel = viewModel(factory = NotificationsViewModel.factory(repo))
    // The unread count is recomputed from the current list on every recomposition, so the subtitle
    // and the mark-all button follow each markRead or markAll.
    val unread = vm.notifications.count { !it.is_read }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        DarkHeader(
            title = "Уведомления",
            subtitle = if (unread > 0) "Непрочитанных: $unread" else "Все прочитаны",
            onBack = onBack,
            trailing = {
                if (unread > 0) {
                    // The button is shown only while something is unread. It stays disabled while
                    // markingAll is true, so a second tap cannot start another request.
                    TextButton(onClick = vm::markAll, enabled = !vm.markingAll) {
                        Text("Прочитать все", color = Color.White, fontSize = 12.sp)
                    }
                }
            },
        )
        // The order of the branches sets priority. Loading hides everything, and an error is shown
        // even when an older list is present. The list appears only when neither applies and it
        // has items.
        when {
            vm.loading -> LoadingBox(text = "Загружаем уведомления…")
            // vm.error is read again here, so the compiler cannot smart-cast it; the empty-string
            // fallback only satisfies the type.
            vm.error != null -> ErrorBox(vm.error ?: "", onRetry = vm::load)
            vm.notifications.isEmpty() -> EmptyBox(
                icon = Icons.Rounded.NotificationsNone,
                title = "Уведомлений нет",
                subtitle = "Здесь появятся сообщения от автошколы.",
            )
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The whole item is passed to markRead, so the ViewModel gets the notification
                // itself and not just a position.
                items(vm.notifications) { item -> NotificationCard(item) { vm.markRead(item) } }
            }
        }
    }
}

/** Unread items get a red dot and a bold title; read ones are dimmed. */
@Composable
private fun NotificationCard(item: NotificationItem, onClick: () -> Unit) {
    RoundedCard {
        // clickable comes before padding, so the whole card, padding included, responds to taps.
        Row(Modifier.clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.Top) {
            // For read items the dot turns transparent but keeps its 8dp, so titles of read and
            // unread items stay aligned.
            Box(
                Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape)
                    .background(if (item.is_read) Color.Transparent else VectorRed),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.title.orEmpty(),
                    color = if (item.is_read) VectorMuted else VectorInk,
                    fontWeight = if (item.is_read) FontWeight.Normal else FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null or blank message adds neither text nor its 3dp spacer.
                item.message?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(it, color = if (item.is_read) VectorMuted else VectorInk, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(5.dp))
                Text(formatDateTime(item.created_at), color = VectorMuted, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
