/*
 * Fetches the list of test result summaries and exposes loading, error and results as Compose
 * state. Construction starts the first fetch, and load() is called again by the screens for
 * refresh, retry and resume. The factory lets viewModel() build it with the repository.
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
import ru.ralbevel.student.data.model.TestResultSummary

class ResultsViewModel(private val repo: StudentRepository) : ViewModel() {
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var results by mutableStateOf<List<TestResultSummary>>(emptyList()); private set

    init {
        load()
    }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = repo.results()
                // A missing results field is treated as an empty list, which the screens show as
                // the empty state. On failure the previous list is kept, and error is set
                // alongside it.
                results = r.results ?: emptyList()
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось загрузить результаты"
            } catch (e: Exception) {
                error = "Не удалось загрузить результаты"
            } finally {
                loading = false
            }
        }
    }

    companion object {
        fun factory(repo: StudentRepository) = viewModelFactory {
            initializer { ResultsViewModel(repo) }
        }
    }
}
