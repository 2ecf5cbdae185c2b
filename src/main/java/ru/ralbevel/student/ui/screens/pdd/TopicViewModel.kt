/*
 * Holds the state of one topic screen: it loads the topic and the topics of its category when
 * created, and marks the topic read optimistically. The UI reads the Compose state fields, which
 * only this class changes.
 */
package ru.ralbevel.student.ui.screens.pdd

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
import ru.ralbevel.student.data.model.PddTopic

/** Загрузка темы; markRead — оптимистичное обновление. */
class TopicViewModel(
    private val repo: StudentRepository,
    private val topicId: Int,
) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var topic by mutableStateOf<PddTopic?>(null); private set
    var siblings by mutableStateOf<List<PddTopic>>(emptyList()); private set
    var isRead by mutableStateOf(false); private set
    /**
     * Blocks repeated requests; it is reset only on failure, and after success isRead stays true,
     * so markRead returns early anyway.
     */
    private var marking = false

    init {
        load()
    }

    fun load() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val t = repo.pddTopic(topicId)
                topic = t
                isRead = t.is_read
                // A failed sibling request does not fail the screen; the list just falls back to
                // empty.
                siblings = runCatching { repo.pddTopics(t.category_id) }.getOrDefault(emptyList())
            } catch (e: ApiException) {
                // Shows the server message if there is one; other exceptions get the generic text.
                error = e.message ?: "Не удалось открыть тему"
            } catch (e: Exception) {
                error = "Не удалось открыть тему"
            } finally {
                loading = false
            }
        }
    }

    fun markRead() {
        if (isRead || marking) return
        marking = true
        // Set before the request so the UI updates at once; undone below if the call throws.
        isRead = true
        viewModelScope.launch {
            try {
                repo.markTopicRead(topicId)
            } catch (e: Exception) {
                isRead = false
                marking = false
            }
        }
    }

    companion object {
        /**
         * Needed because the ViewModel takes constructor arguments.
         */
        fun factory(repo: StudentRepository, topicId: Int): ViewModelProvider.Factory =
            viewModelFactory { initializer { TopicViewModel(repo, topicId) } }
    }
}
