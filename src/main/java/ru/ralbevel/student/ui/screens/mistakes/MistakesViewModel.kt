/*
 * Loads the user's mistakes from the repository and exposes loading, error and list as Compose
 * state that only this class writes. Each load resets the flags and then fetches in
 * viewModelScope. Failures become a user-facing message.
 */
package ru.ralbevel.student.ui.screens.mistakes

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
import ru.ralbevel.student.data.model.Mistake

class MistakesViewModel(
    private val repo: StudentRepository,
) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var mistakes by mutableStateOf<List<Mistake>>(emptyList())
        private set

    /**
     * Starts fetching on creation, which matches the initial loading = true.
     */
    init { load() }

    fun load() {
        // During a reload the old list stays shown, but any stale error is cleared.
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val r = repo.mistakes()
                // A null list in the response becomes an empty list.
                mistakes = r.mistakes ?: emptyList()
            } catch (e: ApiException) {
                // The server's message is preferred, with generic text as the fallback.
                error = e.message ?: "Не удалось загрузить ошибки"
            } catch (e: Exception) {
                error = "Не удалось загрузить ошибки"
            } finally {
                // This runs on success and failure alike, so the spinner always ends.
                loading = false
            }
        }
    }

    companion object {
        /**
         * Lets a ViewModel provider build this class with the given repository.
         */
        fun factory(repo: StudentRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { MistakesViewModel(repo) } }
    }
}
