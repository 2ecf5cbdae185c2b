/*
 * Registers the test route, which has a required type in the path and optional topicId,
 * categoryId, count and title as query arguments. Each entry reads its arguments, maps zero or
 * negative numbers to null and a blank title to a default, then opens TestScreen, whose close
 * action pops this entry.
 */
package ru.ralbevel.student.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.screens.test.TestScreen

internal fun NavGraphBuilder.testDestination(
    repository: StudentRepository,
    navController: NavHostController,
) {
    // The query arguments have defaults, so a route such as "test/topic?topicId=3" still matches
    // and leaves categoryId and count at 0.
    composable(
        route = "test/{type}?topicId={topicId}&categoryId={categoryId}&count={count}&title={title}",
        arguments = listOf(
            navArgument("type") { type = NavType.StringType },
            navArgument("topicId") { type = NavType.IntType; defaultValue = 0 },
            navArgument("categoryId") { type = NavType.IntType; defaultValue = 0 },
            navArgument("count") { type = NavType.IntType; defaultValue = 0 },
            navArgument("title") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val type = entry.arguments?.getString("type") ?: "topic"
        // Non-positive values mean the argument was not given.
        val topicId = entry.arguments?.getInt("topicId")?.takeIf { it > 0 }
        val categoryId = entry.arguments?.getInt("categoryId")?.takeIf { it > 0 }
        val count = entry.arguments?.getInt("count")?.takeIf { it > 0 }
        // A missing title and an empty title both end up blank here, so TestScreen shows "Тест" in
        // either case.
        val title = entry.arguments?.getString("title").orEmpty()
        TestScreen(
            repo = repository,
            type = type,
            topicId = topicId,
            categoryId = categoryId,
            count = count,
            title = title.ifBlank { "Тест" },
            onClose = { navController.popBackStack() },
        )
    }
}
