/*
 * Posts a local notification. The app's channel is created on every call, so notify always has a
 * channel to post to.
 */
package ru.ralbevel.student.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import ru.ralbevel.student.R

private const val CHANNEL_ID = "vector_default"

/** Показывает уведомление на канале приложения. */
fun showLocalNotification(context: Context, title: String, body: String) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Уведомления автошколы", NotificationManager.IMPORTANCE_DEFAULT)
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .build()
    // The id is the current time cut down to Int, so calls made at different moments get different
    // ids and do not replace each other.
    manager.notify(System.currentTimeMillis().toInt(), notification)
}
