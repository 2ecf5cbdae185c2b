/*
 * Carries per-category progress entries and an overall percent that defaults to zero.
 */
package ru.ralbevel.student.data.model

data class ProgressResponse(
    val categories: List<ProgressCategory>? = null,
    val overall_percent: Int = 0
)
