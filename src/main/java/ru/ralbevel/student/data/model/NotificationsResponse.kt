/*
 * Wraps the notification list, which stays null when none was supplied, rather than empty.
 */
package ru.ralbevel.student.data.model

data class NotificationsResponse(
    val notifications: List<NotificationItem>? = null
)
