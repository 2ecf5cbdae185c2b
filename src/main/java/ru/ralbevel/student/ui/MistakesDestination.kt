/*
 * Binds the mistakes screen into navigation, giving it the repository, a back action that pops the
 * stack, and an action that opens a test route.
 */
package ru.ralbevel.student.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.mistakes.MistakesScreen

class MistakesDestination(private val repo: StudentRepository, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Pushes a new entry on top of this one, so leaving the test returns here; remember(nav)
        // keeps one lambda per controller.
        val onMistakes: () -> Unit = remember(nav) {
            { nav.navigate(testRoute("mistakes", null, null, null, "Работа над ошибками")) }
        }
        MistakesScreen(repo, onBack, onMistakes)
    }
}
