/*
 * Wraps a single exam route, which is null when none is present.
 */
package ru.ralbevel.student.data.model

data class RouteResponse(
    val route: ExamRoute? = null
)
