/*
 * Holds the notifications screen state in Compose-observable properties and fills it from
 * StudentRepository. Construction starts load, which sets either the list or an error message and
 * then clears the loading flag. markRead and markAll set is_read locally before their server calls
 * finish. markRead reverts its item if the call fails, while markAll sends one request per unread
 * item in turn and keeps markingAll set until the last one returns.
 */
package ru.ralbevel.student.ui.screens.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.model.NotificationItem

class NotificationsViewModel(private val repo: StudentRepository) : ViewModel() {
    /**
     * Starts true so the first frame shows progress before the fetch begun in init completes.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var notifications by mutableStateOf<List<NotificationItem>>(emptyList()); private set
    var markingAll by mutableStateOf(false)

    init { load() }

    fun load() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // A null list in the response is shown as empty, not as an error.
                notifications = repo.notifications().notifications ?: emptyList()
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось загрузить уведомления"
            } catch (e: Exception) {
                error = "Не удалось загрузить уведомления"
            } finally {
                // Runs on success and on both catch paths, so loading never stays set.
                loading = false
            }
        }
    }

    fun markRead(item: NotificationItem) {
        if (item.is_read) return
        notifications = notifications.map { if (it.id == item.id) it.copy(is_read = true) else it }
        viewModelScope.launch {
            val result = runCatching { repo.markNotificationRead(item.id) }
            // Roll back the optimistic update if the request failed
            if (result.isFailure) {
                // Maps the current list rather than a saved copy, so changes made meanwhile
                // survive the rollback.
                notifications = notifications.map { if (it.id == item.id) it.copy(is_read = false) else it }
            }
        }
    }

    fun markAll() {
        if (markingAll) return
        val unread = notifications.filter { !it.is_read }
        if (unread.isEmpty()) return
        markingAll = true
        notifications = notifications.map { it.copy(is_read = true) }
        viewModelScope.launch {
            // Each failure is caught per item, so one failed request doesn't stop the rest, and no
            // item is reverted.
            unread.forEach { runCatching { repo.markNotificationRead(it.id) } }
            markingAll = false
        }
    }

    companion object {
        fun factory(repo: StudentRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { NotificationsViewModel(repo) }
        }
    }
}
