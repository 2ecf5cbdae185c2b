/*
 * Wraps a nullable list of exam routes returned by one reply.
 */
package ru.ralbevel.student.data.model

data class RoutesResponse(
    val routes: List<ExamRoute>? = null
)
