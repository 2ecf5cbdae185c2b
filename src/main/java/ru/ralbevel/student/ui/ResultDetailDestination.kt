/*
 * Registers the "result/{sessionId}" route with an integer session id and shows ResultDetailScreen
 * for it. The back action pops this entry off the navigation stack.
 */
package ru.ralbevel.student.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.results.ResultDetailScreen

/**
 * If there is no arguments bundle, the screen receives session id 0.
 */
internal fun NavGraphBuilder.resultDetailDestination(
    repository: StudentRepository,
    navController: NavHostController,
) {
    composable(
        route = "result/{sessionId}",
        arguments = listOf(navArgument("sessionId") { type = NavType.IntType }),
    ) { entry ->
        ResultDetailScreen(
            repo = repository,
            sessionId = entry.arguments?.getInt("sessionId") ?: 0,
            onBack = { navController.popBackStack() },
        )
    }
}
