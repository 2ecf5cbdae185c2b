/*
 * Per-category topic totals, completed count, average score and percent; numbers default to 0.
 */
package ru.ralbevel.student.data.model

data class ProgressCategory(
    val id: Int = 0,
    val label: String? = null,
    val total_topics: Int = 0,
    val completed_topics: Int = 0,
    val avg_score: Int = 0,
    val percent: Int = 0
)
