package ru.ralbevel.student.data.model

/**
 * An absent topics key leaves null rather than an empty list.
 */
data class TopicsResponse(
    val topics: List<PddTopic>? = null
)
