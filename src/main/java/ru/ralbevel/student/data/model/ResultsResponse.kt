/*
 * Wraps a nullable list of test result summaries returned as a whole.
 */
package ru.ralbevel.student.data.model

data class ResultsResponse(
    val results: List<TestResultSummary>? = null
)
