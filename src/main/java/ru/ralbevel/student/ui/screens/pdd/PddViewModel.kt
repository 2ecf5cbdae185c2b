/*
 * Holds the Compose-observable state of a screen that browses traffic-rules categories and their
 * topics, fetched from the repository on viewModelScope. Every topic fetch goes through
 * loadTopics, which keeps one job in topicsJob. selectCategory, refreshTopics and backToCategories
 * drive that job. The UI may write only query directly.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.model.PddCategory
import ru.ralbevel.student.data.model.PddTopic

/**
 * Loads the list of categories first, then the topics of a category on drill-in.
 * A single category is opened right away.
 */
class PddViewModel(private val repo: StudentRepository) : ViewModel() {
    /**
     * Starts true because init calls load straight away, so the first frame already shows the
     * spinner.
     */
    var loading by mutableStateOf(true); private set
    var topicsLoading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    var categories by mutableStateOf<List<PddCategory>>(emptyList()); private set
    var selectedCategory by mutableStateOf<PddCategory?>(null); private set
    var topics by mutableStateOf<List<PddTopic>>(emptyList()); private set

    var query by mutableStateOf("")

    private var topicsJob: Job? = null

    init { load() }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val c = repo.pddCategories()
                categories = c
                // With several categories nothing is selected, and the user picks one through
                // selectCategory.
                if (c.size == 1) {
                    selectedCategory = c.first()
                    loadTopics(c.first().id)
                } else if (c.isEmpty()) {
                    topics = emptyList()
                }
            } catch (e: ApiException) {
                // ApiException is caught first so its message can be shown; any other failure
                // falls back to the fixed text.
                error = e.message ?: "Не удалось загрузить ПДД"
            } catch (e: Exception) {
                error = "Не удалось загрузить ПДД"
            } finally { loading = false }
        }
    }

    fun selectCategory(category: PddCategory) {
        selectedCategory = category
        // The search text is cleared so a filter typed for another category does not carry over.
        query = ""
        loadTopics(category.id)
    }

    fun backToCategories() {
        // Cancelling makes the running fetch skip its writes, so a late response cannot refill the
        // list cleared below.
        topicsJob?.cancel()
        selectedCategory = null
        topics = emptyList()
        query = ""
    }

    fun refreshTopics() {
        selectedCategory?.let { loadTopics(it.id) }
    }

    private fun loadTopics(categoryId: Int) {
        topicsLoading = true
        // Only the latest request writes: an earlier one still running is cancelled and leaves the
        // topics and the spinner alone.
        topicsJob?.cancel()
        topicsJob = viewModelScope.launch {
            try {
                topics = repo.pddTopics(categoryId)
            } catch (e: Exception) {
                // A failed fetch only empties the list; error is not set, so the screen shows no
                // failure text for topics.
                if (isActive) topics = emptyList()
            } finally {
                if (isActive) topicsLoading = false
            }
        }
    }

    companion object {
        /**
         * The constructor needs the repository, so providers must build this class through this
         * factory.
         */
        fun factory(repo: StudentRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { PddViewModel(repo) } }
    }
}
