/*
 * Loads one exam route through the repository and exposes Compose state for loading, error, the
 * route and an in-flight mark request. Construction starts the first load, and load can be called
 * again to retry. markStudied sends one point to the server and, on success, swaps that point in
 * the local route for a copy marked studied.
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
import ru.ralbevel.student.data.model.RoutePoint

class RouteDetailViewModel(
    private val repo: StudentRepository,
    private val routeId: Int,
) : ViewModel() {

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var route by mutableStateOf<ExamRoute?>(null)
        private set
    var marking by mutableStateOf(false)
        private set

    init {
        load()
    }

    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            try {
                route = repo.route(routeId).route
            } catch (e: ApiException) {
                // An ApiException's own message is shown when it has one; any other exception
                // always gets the same fixed fallback text.
                error = e.message ?: "Не удалось открыть маршрут"
            } catch (e: Exception) {
                error = "Не удалось открыть маршрут"
            } finally { loading = false }
        }
    }

    fun markStudied(point: RoutePoint) {
        // The marking flag blocks a second request while one is running, and already studied
        // points send nothing.
        if (marking || point.studied) return
        marking = true
        viewModelScope.launch {
            try {
                repo.markPointStudied(point.id)
                // The local copy changes only after the server call returns without throwing; a
                // null route stays null.
                route = route?.copy(
                    points = (route?.points ?: emptyList()).map {
                        if (it.id == point.id) it.copy(studied = true) else it
                    }
                )
            } catch (_: Exception) {
                // Failure leaves the point unmarked; no error is shown
            }
            finally { marking = false }
        }
    }

    companion object {
        /**
         * The factory carries routeId and the repository into the constructor.
         */
        fun factory(repo: StudentRepository, routeId: Int): ViewModelProvider.Factory = viewModelFactory {
            initializer { RouteDetailViewModel(repo, routeId) }
        }
    }
}
