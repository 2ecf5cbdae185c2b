/*
 * Registers the "route/{routeId}" route, reads routeId as an integer and shows RouteDetailScreen
 * with the shared repository. Going back pops this entry from the navigation stack.
 */
package ru.ralbevel.student.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.route.RouteDetailScreen

internal fun NavGraphBuilder.routeDetailDestination(
    repository: StudentRepository,
    navController: NavHostController,
) {
    // A missing arguments bundle makes routeId 0 instead of failing.
    composable(
        route = "route/{routeId}",
        arguments = listOf(navArgument("routeId") { type = NavType.IntType }),
    ) { entry ->
        RouteDetailScreen(
            repository = repository,
            routeId = entry.arguments?.getInt("routeId") ?: 0,
            onBack = { navController.popBackStack() },
        )
    }
}
