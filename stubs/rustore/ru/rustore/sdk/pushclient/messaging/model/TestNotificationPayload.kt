// Stand-in for the RuStore push SDK (not served by any registry): the test notification's content.
package ru.rustore.sdk.pushclient.messaging.model

data class TestNotificationPayload(
    val title: String,
    val body: String,
    val imgUrl: String?,
    val data: Map<String, String>,
)
