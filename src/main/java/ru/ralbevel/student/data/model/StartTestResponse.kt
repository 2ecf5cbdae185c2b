/*
 * Carries a started test session: its id, its questions and optional time, error and mode
 * settings.
 */
package ru.ralbevel.student.data.model

data class StartTestResponse(
    val session_id: Int = 0,
    val questions: List<TestQuestion>? = null,
    val test_type: String? = null,
    val mode: String? = null,
    val live: Boolean = false,
    val time_limit_sec: Int? = null,
    val max_errors: Int? = null,
    val add_on_error: Int? = null
)
