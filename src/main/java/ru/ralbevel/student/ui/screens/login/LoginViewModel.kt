/*
 * Keeps the login form's state in Compose observable values and sends credentials through the
 * repository on the view model's coroutine scope. The screen reads and writes the login, password,
 * visibility and loading fields. submit checks the input, then either passes the student's name to
 * onSuccess or sets a message in error. The companion factory builds the view model around a given
 * repository.
 */
package ru.ralbevel.student.ui.screens.login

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

class LoginViewModel(
    private val repo: StudentRepository
) : ViewModel() {

    var login by mutableStateOf("")
    var password by mutableStateOf("")
    var passwordVisible by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
        private set

    fun clearError() { error = null }

    fun submit(onSuccess: (String) -> Unit) {
        // Ignores repeat submits while a request is still running.
        if (loading) return
        val loginValue = login.trim()
        // Only the login is trimmed, so a password made of spaces passes this check.
        if (loginValue.isEmpty() || password.isEmpty()) {
            error = "Введите логин и пароль"
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                val student = repo.login(loginValue, password)
                // A null name is passed on as an empty string.
                onSuccess(student.name ?: "")
            } catch (e: ApiException) {
                // API errors show their own message, and any other exception shows a fixed retry
                // text.
                error = e.message
            } catch (e: Exception) {
                error = "Не удалось войти. Попробуйте ещё раз."
            } finally {
                // Runs in finally, so loading is cleared after success and after failure.
                loading = false
            }
        }
    }

    companion object {
        fun factory(repo: StudentRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { LoginViewModel(repo) }
            }
    }
}
