package ru.ralbevel.student.ui.screens.home

import ru.ralbevel.student.data.model.Dashboard

/** Состояния экрана Главная: загрузка / готово / ошибка. */
sealed interface HomeState {
  data object Loading : HomeState

  /**
   * Holds the loaded dashboard unchanged.
   */
  data class Ready(val data: Dashboard) : HomeState

  /**
   * The message is shown to the user as is.
   */
  data class Error(val message: String) : HomeState
}
