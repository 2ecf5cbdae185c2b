/*
 * Adapts the chat screen to a navigation destination: when invoked for a back-stack entry it hands
 * ChatScreen the repository and a remembered callback that pops the back stack.
 */
package ru.ralbevel.student.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.chat.ChatScreen

class ChatDestination(private val repo: StudentRepository, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ChatScreen(repo, onBack)
    }
}
