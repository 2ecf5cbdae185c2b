/*
 * Summarises a graded session: counts, pass flag and optional per-question results.
 */
package ru.ralbevel.student.data.model

data class SubmitTestResponse(
    val session_id: Int = 0,
    val total: Int = 0,
    val correct_count: Int = 0,
    val passed: Boolean = false,
    val results: List<TestAnswerResult>? = null
)
