/*
 * Response with optional test questions and a total count that defaults to zero.
 */
package ru.ralbevel.student.data.model

data class AddQuestionsResponse(
    val questions: List<TestQuestion>? = null,
    val total_questions: Int = 0
)
