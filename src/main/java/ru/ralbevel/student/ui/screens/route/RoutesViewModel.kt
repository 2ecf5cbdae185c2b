/*
 * Loads exam routes from the repository into Compose state with private setters, so screens read
 * loading, error and routes and recompose. Construction starts the first load, and load can be
 * called again to retry.
 */
package ru.ralbevel.student.ui.screens.route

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
import ru.ralbevel.student.data.model.ExamRoute

class RoutesViewModel(private val repo: StudentRepository) : ViewModel() {
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var routes by mutableStateOf<List<ExamRoute>>(emptyList())
        private set

    init {
        load()
    }

    fun load() {
        // Both flags change synchronously, so the UI shows loading and drops the old error before
        // the request returns; earlier routes stay visible meanwhile.
        loading = true
        error = null
        viewModelScope.launch {
            try {
                routes = repo.routes()
            } catch (e: ApiException) {
                // An ApiException's own message is shown when it has one, else the generic text.
                error = e.message ?: "Не удалось загрузить маршруты"
            } catch (e: Exception) {
                // Any other failure gets the generic text, and routes keep their previous value.
                error = "Не удалось загрузить маршруты"
            } finally {
                // Runs on success and on every failure, so loading never stays stuck on.
                loading = false
            }
        }
    }

    companion object {
        /**
         * Lets a ViewModelProvider build the model with the given repository.
         */
        fun factory(repo: StudentRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { RoutesViewModel(repo) }
        }
    }
}
