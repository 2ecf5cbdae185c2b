/*
 * Fetches the detailed result of one session by its sessionId and exposes loading, error and
 * detail as Compose state that recomposes readers when set. Construction starts the first fetch,
 * and load() can be called again to retry. The factory lets viewModel() build the instance with
 * the repository and the session id.
 */
package ru.ralbevel.student.ui.screens.results

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.model.ResultDetailResponse

class ResultDetailViewModel(private val repo: StudentRepository, private val sessionId: Int) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var detail by mutableStateOf<ResultDetailResponse?>(null); private set

    init {
        load()
    }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                detail = repo.resultDetail(sessionId)
            } catch (e: ApiException) {
                // The exception's message is shown when it has one, and any other exception gets
                // the generic text. detail is never cleared, so a failed retry leaves an earlier
                // result in place.
                error = e.message ?: "Не удалось открыть результат"
            } catch (e: Exception) {
                error = "Не удалось открыть результат"
            } finally {
                loading = false
            }
        }
    }

    companion object {
        fun factory(repo: StudentRepository, sessionId: Int) = viewModelFactory {
            initializer { ResultDetailViewModel(repo, sessionId) }
        }
    }
}
