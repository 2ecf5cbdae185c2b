// Stand-in for the RuStore push SDK (not served by any registry): keeps the subscribed topics and
// shows a test notification on the device itself instead of sending it through RuStore.
package ru.rustore.sdk.pushclient

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Collections
import ru.rustore.sdk.pushclient.messaging.model.TestNotificationPayload

object RuStorePushClient {
    private const val CHANNEL_ID = "rustore_push"
    private var context: Context? = null
    private var nextId = 1

    /** The topics subscribed to, in order. */
    val topics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Called once by the app's Application; without it sendTestNotification fails. */
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun subscribeToTopic(topic: String): PushTask<Unit> = PushTask.of { topics += topic; Unit }

    fun unsubscribeFromTopic(topic: String): PushTask<Unit> = PushTask.of { topics -= topic; Unit }

    fun sendTestNotification(payload: TestNotificationPayload): PushTask<Unit> = PushTask.of {
        val ctx = context ?: throw IllegalStateException("RuStorePushClient не инициализирован")
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "RuStore push", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setAutoCancel(true)
            .build()
        manager.notify(nextId++, notification)
    }
}
