/*
 * Holds the authentication state and session values for the UI, and keeps push topic subscriptions
 * in step with that state. The init block starts three coroutines. One copies each session
 * emission into baseUrl, city and tenantId. One handles expiry events. One picks the starting
 * state. Reaching LoggedIn calls syncPushToken, and logout and expiry unsubscribe from topics
 * before repo.logout.
 */
package ru.ralbevel.student.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.api.AuthEvents

class AppViewModel(private val repo: StudentRepository) : ViewModel() {

    /**
     * Starts as Checking and changes only through the startup check, onLoggedIn, logout or an
     * expiry event.
     */
    var state by mutableStateOf<AuthState>(AuthState.Checking)
        private set

    // Текущая база из сессии (assetBaseUrl).
    var baseUrl by mutableStateOf("http://assets.example")
        private set
    // Город сессии.
    var city by mutableStateOf("Шадринск")
        private set
    // Идентификатор арендатора сессии.
    var tenantId by mutableStateOf("shadrinsk")
        private set

    init {
        // Следим за сессией во всех состояниях авторизации.
        viewModelScope.launch {
            // Collects for the whole ViewModel lifetime, whatever the auth state.
            repo.session.collect { s ->
                baseUrl = s.assetBaseUrl
                city = s.city
                tenantId = s.tenantId
            }
        }

        // Когда сессия протухла окончательно — уходим на экран входа.
        viewModelScope.launch {
            AuthEvents.expired.collect {
                // Reads the session before repo.logout, so the topic names use the current student
                // id.
                val s = repo.session.first()
                unsubscribePushTopics(s.studentId)
                repo.logout()
                state = AuthState.LoggedOut
            }
        }

        // Стартовая проверка: молча пробуем проверить сохранённый токен.
        viewModelScope.launch {
            val s = repo.session.first()
            if (!s.isLoggedIn) {
                state = AuthState.LoggedOut
                return@launch
            }
            // A null me.name falls back to the stored name.
            state = try {
                val me = repo.me()
                AuthState.LoggedIn(me.name ?: s.name)
            } catch (e: ApiException) {
                // Только явный отказ авторизации гасит сессию.
                // Сеть/5xx — остаёмся залогиненными.
                val authFail = e.code == 401 || e.code == 403
                // For example, a 500 or a network error keeps LoggedIn with the saved name, while
                // a 401 clears the session.
                if (authFail) {
                    repo.logout()
                    AuthState.LoggedOut
                } else {
                    AuthState.LoggedIn(s.name)
                }
            } catch (e: Exception) {
                AuthState.LoggedIn(s.name)
            }
            // Push sync runs only when the check ends in LoggedIn.
            if (state is AuthState.LoggedIn) {
                syncPushToken()
            }
        }
    }

    /** После успешного входа. */
    fun onLoggedIn(name: String) {
        state = AuthState.LoggedIn(name)
        syncPushToken()
    }

    private fun syncPushToken() {
        viewModelScope.launch {
            val s = repo.session.first()

            // Each subscription is caught separately, so one failing topic does not block the
            // next. A studentId of 42 adds student_42, while 0 or less subscribes only to all.
            runCatching { RuStorePushClient.subscribeToTopic("all") }
            if (s.studentId > 0) {
                runCatching {
                    RuStorePushClient.subscribeToTopic("student_${s.studentId}")
                }
            }
        }

        // The token arrives asynchronously. A failed task or a null result stops silently.
        // Otherwise the token is sent to the repository and the same topics are subscribed.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener

                val token = task.result ?: return@addOnCompleteListener
                viewModelScope.launch {
                    runCatching { repo.syncPushToken(token) }

                    runCatching { FirebaseMessaging.getInstance().subscribeToTopic("all") }

                    val session = repo.session.first()

                    if (session.studentId > 0) {
                        runCatching {
                            FirebaseMessaging.getInstance().subscribeToTopic("student_${session.studentId}")
                        }
                    }
                }
            }
        }
    }

    private fun unsubscribePushTopics(studentId: Int) {
        // Without a positive student id nothing is unsubscribed, not even all.
        if (studentId <= 0) return

        runCatching {
            RuStorePushClient.unsubscribeFromTopic("student_$studentId")
            RuStorePushClient.unsubscribeFromTopic("all")
        }

        runCatching {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("student_$studentId")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all")
        }
    }

    fun logout() {
        // Set before the coroutine runs, so the UI leaves at once while unsubscribing and
        // repo.logout finish in the background.
        state = AuthState.LoggedOut
        viewModelScope.launch {
            val s = repo.session.first()
            unsubscribePushTopics(s.studentId)
            repo.logout()
        }
    }

    companion object {
        fun factory(repo: StudentRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { AppViewModel(repo) } }
    }
}
