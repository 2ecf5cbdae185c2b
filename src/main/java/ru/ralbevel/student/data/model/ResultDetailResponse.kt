/*
 * Pairs one test session summary with its per-answer results; both may be null.
 */
package ru.ralbevel.student.data.model

data class ResultDetailResponse(
    val session: TestResultSummary? = null,
    val answers: List<TestAnswerResult>? = null
)
