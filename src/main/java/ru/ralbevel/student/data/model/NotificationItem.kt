/*
 * One notification record; absent values default to id 0, null text, and unread.
 */
package ru.ralbevel.student.data.model

data class NotificationItem(
    val id: Int = 0,
    val title: String? = null,
    val message: String? = null,
    val created_at: String? = null,
    val is_read: Boolean = false
)
