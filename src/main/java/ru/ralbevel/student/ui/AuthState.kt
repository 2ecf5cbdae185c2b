/*
 * Models the session as still being checked, logged out, or logged in with a name.
 */
package ru.ralbevel.student.ui

// ── Корневое состояние сессии ─────────────────────────────────────────────

sealed interface AuthState {
    data object Checking    : AuthState
    data object LoggedOut   : AuthState
    data class  LoggedIn(val name: String) : AuthState
}
