package ru.ralbevel.student.data.model

/**
 * passed stays null when the server omits it; counts default to 0.
 */
data class TestResultSummary(
    val id: Int = 0,
    val test_type: String? = null,
    val topic_title: String? = null,
    val correct_count: Int = 0,
    val total_questions: Int = 0,
    val passed: Boolean? = null,
    val finished_at: String? = null
)
