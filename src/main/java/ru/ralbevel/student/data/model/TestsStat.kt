package ru.ralbevel.student.data.model

/**
 * Counts default to 0; last_result stays null until a test is finished.
 */
data class TestsStat(
    val tests_done: Int = 0,
    val avg_score_percent: Int = 0,
    val last_result: LastResult? = null
)
