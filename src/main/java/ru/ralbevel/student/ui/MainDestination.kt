/*
 * Registers the "main" route, whose MainScreen reports user choices through callbacks. Each
 * callback becomes a navController.navigate call, except onLogout, which is handed through to the
 * caller.
 */
package ru.ralbevel.student.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.main.MainScreen

/**
 * Ids are appended straight into the path, so opening route 5 navigates to "route/5" and result 12
 * to "result/12". These match the integer patterns registered by the route and result
 * destinations.
 */
internal fun NavGraphBuilder.mainDestination(
    repository: StudentRepository,
    navController: NavHostController,
    onLogout: () -> Unit ) {
    composable(
        route = "main",
    ) {
        MainScreen(
            repo = repository,
            onOpenTopic = { id, categoryLabel ->
                navController.navigate(topicRoute(id, categoryLabel))
            },
            onStartTest = { type, topicId, categoryId, count, title ->
                navController.navigate(testRoute(type, topicId, categoryId, count, title))
            },
            onOpenChat = { navController.navigate("chat") },
            onOpenNotifications = { navController.navigate("notifications") },
            onOpenMistakes = { navController.navigate("mistakes") },
            onOpenRoute = { navController.navigate("route/$it") },
            onOpenResult = { navController.navigate("result/$it") },
            onLogout = onLogout,
        )
    }
}
