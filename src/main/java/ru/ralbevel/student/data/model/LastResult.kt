/*
 * Score of a finished attempt; every field defaults to zero or null.
 */
package ru.ralbevel.student.data.model

data class LastResult(
    val correct_count: Int = 0,
    val total_questions: Int = 0,
    val finished_at: String? = null
)
