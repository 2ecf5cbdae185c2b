/*
 * Picks the top-level screen from the auth state: a splash while checking, login when logged out,
 * and the student navigation once logged in.
 */
package ru.ralbevel.student.ui

import androidx.compose.runtime.Composable
import ru.ralbevel.student.AppContainer
import ru.ralbevel.student.ui.screens.login.LoginScreen

@Composable
internal fun AppRootContent(container: AppContainer, appVm: AppViewModel, authState: AuthState) {
    when (authState) {
        AuthState.Checking -> SplashScreen()
        // Login reports success to appVm.onLoggedIn, and StudentNav gets appVm.logout as its exit.
        AuthState.LoggedOut -> LoginScreen(
            repo = container.repository,
            currentBaseUrl = appVm.baseUrl,
            onLoggedIn = appVm::onLoggedIn,
        )
        is AuthState.LoggedIn -> StudentNav(container = container, onLogout = appVm::logout)
    }
}
