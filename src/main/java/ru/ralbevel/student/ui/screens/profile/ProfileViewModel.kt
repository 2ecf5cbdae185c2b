/*
 * Holds Compose-observable state for a student profile screen: load status, a load error, the
 * profile, and a separate saving flag and action error for edits. Loading starts at construction
 * and can be retried through load. saveName and changePassword validate input synchronously, then
 * call the repository in viewModelScope and run onSuccess only after that call returns. Both edits
 * share the saving flag, so calls to either are ignored while one is running.
 */
package ru.ralbevel.student.ui.screens.profile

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
import ru.ralbevel.student.data.model.StudentProfile

class ProfileViewModel(private val repo: StudentRepository) : ViewModel() {

    /**
     * Starts true because init calls load at once, so the first frame shows loading rather than an
     * empty profile.
     */
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var profile by mutableStateOf<StudentProfile?>(null)
        private set

    // Состояние действий (сохранение имени / смена пароля)
    var saving by mutableStateOf(false)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set

    init { load() }

    fun load() {
        loading = true
        // Clears the previous error so a retry does not show a stale message; the old profile is
        // kept and stays visible.
        error = null
        viewModelScope.launch {
            try {
                profile = repo.profile().student
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось загрузить профиль"
            } catch (e: Exception) {
                error = "Не удалось загрузить профиль"
            } finally {
                // Runs on both success and failure, so loading never stays stuck at true after an
                // error.
                loading = false
            }
        }
    }

    fun saveName(name: String, onSuccess: () -> Unit) {
        // Blocks a double submit while a save or a password change is in flight.
        if (saving) return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            actionError = "Имя не может быть пустым"
            return
        }
        saving = true
        actionError = null
        viewModelScope.launch {
            try {
                repo.updateProfile(trimmed)
                // Patches the local copy instead of reloading the profile; if no profile has
                // loaded yet, it stays null.
                profile = profile?.copy(name = trimmed)
                onSuccess()
            } catch (e: ApiException) {
                actionError = e.message ?: "Не удалось сохранить имя"
            } catch (e: Exception) {
                actionError = "Не удалось сохранить имя"
            } finally {
                saving = false
            }
        }
    }

    fun changePassword(
        old: String,
        new: String,
        repeat: String,
        onSuccess: () -> Unit
    ) {
        if (saving) return
        actionError = null
        // Checks run in order and the first match wins: new "abc" with repeat "abd" gets the
        // length message, not the mismatch one.
        when {
            old.isBlank() || new.isBlank() -> {
                actionError = "Заполните все поля"
                return
            }
            new.length < 6 -> {
                actionError = "Новый пароль — минимум 6 символов"
                return
            }
            new != repeat -> {
                actionError = "Пароли не совпадают"
                return
            }
            new == old -> {
                actionError = "Новый пароль совпадает с текущим"
                return
            }
        }
        saving = true
        viewModelScope.launch {
            try {
                repo.changePassword(old, new)
                onSuccess()
            } catch (e: ApiException) {
                actionError = e.message ?: "Не удалось сменить пароль"
            } catch (e: Exception) {
                actionError = "Не удалось сменить пароль"
            } finally {
                saving = false
            }
        }
    }

    fun clearActionError() { actionError = null }

    companion object {
        /**
         * The view model takes a repository in its constructor, which a default factory cannot
         * supply, so this factory passes it in.
         */
        fun factory(repo: StudentRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { ProfileViewModel(repo) }
        }
    }
}
