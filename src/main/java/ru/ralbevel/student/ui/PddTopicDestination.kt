/*
 * Turns a topic back-stack entry into PddTopicScreen: reads the topic id and category label from
 * the entry's arguments, then wires three callbacks for going back, starting the topic's test and
 * moving to the next topic.
 */
package ru.ralbevel.student.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.pdd.PddTopicScreen

class PddTopicDestination(private val repo: StudentRepository, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or key gives topic 0.
        val topicId = entry.arguments?.getInt("topicId") ?: 0
        val categoryLabel = entry.arguments?.getString("categoryLabel") ?: ""
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onStartTest: (Int, String) -> Unit = remember(nav) {
            { id, title -> nav.navigate(testRoute("topic", id, null, null, "Тест: $title")) }
        }
        val onNextTopic: (Int, String) -> Unit = remember(nav) {
            { id, nextLabel ->
                nav.navigate(topicRoute(id, nextLabel)) {
                    // Drops the current topic entry so topics replace each other instead of piling
                    // up; Back then leaves the whole topic chain in one step.
                    popUpTo(nav.currentDestination?.id ?: 0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
        PddTopicScreen(repo, topicId, categoryLabel, onBack, onStartTest, onNextTopic)
    }
}
