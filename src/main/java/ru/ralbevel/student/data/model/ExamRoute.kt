/*
 * Route whose map center and zoom have defaults, with optional route line and points.
 */
package ru.ralbevel.student.data.model

data class ExamRoute(
    val id: Int = 0,
    val title: String? = null,
    val city: String? = null,
    val description: String? = null,
    val center_lat: Double = 56.0856,
    val center_lng: Double = 63.6325,
    val zoom_level: Int = 14,
    val points_count: Int = 0,
    val route_line: List<List<Double>>? = null,
    val points: List<RoutePoint>? = null
)
