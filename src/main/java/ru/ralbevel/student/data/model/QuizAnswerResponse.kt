/*
 * Reports whether a quiz answer was correct, the correct index and an optional explanation.
 */
package ru.ralbevel.student.data.model

data class QuizAnswerResponse(
    val is_correct: Boolean = false,
    val correct_index: Int = 0,
    val explanation: String? = null
)
