/*
 * Wraps NotificationsScreen as a navigation destination that receives the repository and a back
 * callback; the callback is remembered per controller, so recompositions pass the same lambda
 * instance while nav is unchanged.
 */
package ru.ralbevel.student.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.notifications.NotificationsScreen

class NotificationsDestination(private val repo: StudentRepository, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NotificationsScreen(repo, onBack)
    }
}
