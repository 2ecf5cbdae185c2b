/*
 * Holds the chat screen's state for talking to the AI instructor: a list of messages, a loading
 * flag and an error text, all in Compose state. The send and retry methods each start a request
 * that reads the student session, builds a role-tagged history from the messages and calls the
 * repository through a retry wrapper. Only one request runs at a time, because both methods return
 * early while loading is set.
 */
package ru.ralbevel.student.ui.screens.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.model.ChatResponse

/**
 * Chat with the AI instructor. The greeting is shown as the first message.
 */
class ChatViewModel(
    private val repo: StudentRepository,
) : ViewModel() {
    /**
     * The list starts with the greeting at id 0, so nextId begins at 1 to keep ids distinct.
     */
    var messages by mutableStateOf(listOf(
        ChatMessage(
            id = 0,
            fromUser = false,
            text = "Здравствуйте! Я AI-инструктор автошколы «Вектор».\n\nСпросите про ПДД, разберите ошибку из теста или уточните, как действовать на экзамене.",
        )
    ))
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var nextId = 1L

    fun send(text: String) {
        val trimmed = text.trim()
        // Blank input is dropped, and so is any input while a reply is pending.
        if (trimmed.isEmpty() || loading) return
        messages = messages + ChatMessage(nextId++, true, trimmed)
        request(trimmed)
    }

    fun retry() {
        // The last user message is resent without being appended again, so the transcript holds it
        // once.
        val last = messages.lastOrNull { it.fromUser } ?: return
        if (loading) return
        request(last.text)
    }

    private fun request(text: String) {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val student = repo.session.first()
                // Backend history is (role, text) with role = "user"|"instructor".
                // Trailing copies of the question being sent are left out; it goes separately.
                val history = messages
                    .filter { it.text.isNotBlank() }
                    .dropLastWhile { it.fromUser && it.text == text }
                    .map { (if (it.fromUser) "user" else "instructor") to it.text }
                // A student id of zero or less goes as null.
                val res = callWithRetry(text, history, student.studentId.takeIf { it > 0 }, student.name)
                val answer = res.answer?.takeIf { it.isNotBlank() }
                    ?: "Не удалось сформулировать ответ. Попробуйте переформулировать вопрос."
                messages = messages + ChatMessage(
                    id = nextId++,
                    fromUser = false,
                    text = answer,
                    videos = res.videos.orEmpty().ifEmpty { listOfNotNull(res.video) },
                )
            } catch (err: ApiException) {
                error = err.message ?: "Инструктор сейчас не отвечает"
            } catch (_: Exception) {
                error = "Инструктор сейчас не отвечает. Попробуйте ещё раз."
            } finally {
                // Runs on success and failure alike, so send and retry are never left blocked.
                loading = false
            }
        }
    }

    private suspend fun callWithRetry(
        text: String,
        history: List<Pair<String, String>>,
        studentId: Int?,
        studentName: String?,
    ): ChatResponse = run {
        var lastErr: Exception? = null
        // Gives three attempts. API errors with code 500 or higher, and other exceptions, wait 700
        // ms and try again. Other API errors, and any failure on the third attempt (attempt 2),
        // are thrown at once.
        repeat(3) { attempt ->
            try {
                return@run repo.chat(text, history, studentId, studentName)
            } catch (err: ApiException) {
                lastErr = err
                if (err.code >= 500 && attempt < 2) delay(700L)
                else throw err
            } catch (err: Exception) {
                lastErr = err
                if (attempt < 2) delay(700L) else throw err
            }
        }
        throw lastErr ?: IllegalStateException("Инструктор не ответил")
    }

    companion object {
        /**
         * Builds the ViewModel with the given repository for ViewModelProvider.
         */
        fun factory(repo: StudentRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { ChatViewModel(repo) }
        }
    }
}
