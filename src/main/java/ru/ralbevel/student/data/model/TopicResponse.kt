package ru.ralbevel.student.data.model

/**
 * topic is null when the response has no topic key.
 */
data class TopicResponse(
    val topic: PddTopic? = null
)
