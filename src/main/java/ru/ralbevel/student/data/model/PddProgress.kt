/*
 * Overall topic completion counts and percent, plus an optional last_topic value.
 */
package ru.ralbevel.student.data.model

data class PddProgress(
    val total_topics: Int = 0,
    val completed_topics: Int = 0,
    val percent: Int = 0,
    val last_topic: LastTopic? = null
)
