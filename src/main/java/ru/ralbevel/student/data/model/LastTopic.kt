/*
 * Identifies a topic and its category; absent fields default to zero or null.
 */
package ru.ralbevel.student.data.model

data class LastTopic(
    val id: Int = 0,
    val title: String? = null,
    val category_label: String? = null,
    val category_id: Int = 0
)
