/*
 * Checks the profile's notification buttons and the push registration that follows the login
 * session. Local notifications are read back from Robolectric's shadow NotificationManager as
 * title and text pairs. The RuStorePushClient's subscribed topics are polled until they match the
 * session: set for a logged-in student, empty after logout. The push token's register and
 * unregister calls are checked in the server's request log, including their order against logout.
 */
package ru.ralbevel.student

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.rustore.sdk.pushclient.RuStorePushClient

/** J14's notification checks and J15 push registration: the RuStore stand-in's topics and the push token on the server. */
class PushTest : AppTestBase() {

    /**
     * Topics expected for the student with id 7: the shared topic plus one named after that id.
     */
    private val student7 = setOf("all", "student_7")

    /**
     * Each posted notification becomes a (title, text) pair from its extras, with null for a
     * missing field.
     */
    private fun notifications(): List<Pair<String?, String?>> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map {
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        }

    /**
     * Polls until the client's topics equal the expected set; comparing as sets ignores order and
     * repeats.
     */
    private fun topicsBecome(expected: Set<String>) = eventually { RuStorePushClient.topics.toSet() == expected }

    private fun logOutFromProfile() {
        click("Профиль")
        tap("Выйти")
        // "Выйти" now appears twice, as the profile button and in the confirmation dialog, so only
        // the node inside the dialog is clicked.
        compose.onAllNodes(hasText("Выйти") and hasAnyAncestor(isDialog())).onFirst().performClick()
        waitFor("Вход для ученика")
    }

    @Test
    fun profileChecksPostALocalNotificationAndTheRuStoreTestPush() {
        launchHome()
        click("Профиль")
        tap("Проверить уведомление")
        // An exact one-item list: the first check posts a single notification.
        assertEquals(listOf("Вектор" to "Уведомления работают. Так будет выглядеть новое сообщение."), notifications())
        tap("Проверить RuStore push")
        assertTrue(("Вектор" to "Тестовое уведомление RuStore") in notifications()) // the manager keeps no order
        // The RuStore push adds a second notification and replaces none.
        assertEquals(2, notifications().size)
        assertEquals("Тестовый push отправлен", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topicsFollowTheSessionThroughStartForcedLogoutAndLogin() {
        launchHome() // a stored session, checked at start
        topicsBecome(student7)
        // The next profile request gets a 401, which drops the app back to the login screen and
        // should clear the topics.
        server.failNext("get_profile", 401)
        click("Профиль")
        waitFor("Вход для ученика")
        topicsBecome(emptySet())
        // The login screen's editable fields, taken here in order as login then password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("ivanov")
        fields[1].performTextInput("secret1")
        tap("Войти")
        waitFor("Иван Иванов", substring = true)
        topicsBecome(student7)
    }

    @Test
    fun pushTokenIsStoredAndRegisteredThenUnregisteredOnLogout() {
        launchHome()
        topicsBecome(student7)
        // The auth token is read first, so it can be matched against the token the server saw on
        // the push calls.
        val authToken = offMain { repo.session.first().token }
        offMain { repo.syncPushToken("push-token-1") }
        assertEquals("push-token-1", offMain { store.pushToken() })
        assertTrue(server.requests.any { it.action == "push-register" && it.token == authToken && it.body["token"].asString == "push-token-1" })
        logOutFromProfile()
        topicsBecome(emptySet())
        eventually { server.requests.any { it.action == "logout" } }
        val actions = server.requests.map { it.action }
        // indexOf gives -1 when an action is missing, so this range needs push-unregister to be
        // present and sent before logout.
        assertTrue(actions.indexOf("push-unregister") in 0 until actions.indexOf("logout"))
        val unregister = server.requests.first { it.action == "push-unregister" }
        // Unregistering uses the session's token from before logout and the push token stored
        // earlier.
        assertEquals(listOf(authToken, "push-token-1"), listOf(unregister.token, unregister.body["token"].asString))
    }
}
