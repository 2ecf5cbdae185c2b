/*
 * Loads the dashboard from the repository into Compose state for the Home screen; construction
 * starts the first load, and each load call resets to Loading before ending in Ready or Error.
 */
package ru.ralbevel.student.ui.screens.home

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

/** ViewModel экрана: загружает данные кабинета и управляет состоянием UI. */
class HomeViewModel(private val repo: StudentRepository) : ViewModel() {

  /**
   * Backed by mutableStateOf so composables that read it recompose on each change.
   */
  var state: HomeState by mutableStateOf(HomeState.Loading)
    private set

  init { load() }

  fun load() {
    state = HomeState.Loading
    // viewModelScope cancels the request when the ViewModel is cleared.
    viewModelScope.launch {
      state = try {
        HomeState.Ready(repo.dashboard())
      } catch (e: ApiException) {
        // Uses the generic text when the ApiException has no message.
        HomeState.Error(e.message ?: "Не удалось загрузить кабинет")
      } catch (e: Exception) {
        HomeState.Error("Не удалось загрузить кабинет")
      }
    }
  }

  companion object {
    /** Фабрика, создающая HomeViewModel с нужным репозиторием. */
    fun factory(repo: StudentRepository) = viewModelFactory {
      initializer { HomeViewModel(repo) }
    }
  }
}
