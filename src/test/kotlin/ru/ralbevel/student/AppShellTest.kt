/*
 * Drives the app's start, the update notice, login and logout end to end: each test prepares
 * stored state or a server behaviour through AppTestBase, launches MainActivity, then checks both
 * the screen and what the server recorded or the session store holds. Session state is read
 * through offMain, so the app's coroutines keep running on the main looper while the read waits.
 * The server's request log (action, token, body) proves which calls the app really made.
 */
package ru.ralbevel.student

import android.content.Intent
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
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J1-J4: the start, the update notice, logging in and out, through MainActivity and the server stand-in. */
class AppShellTest : AppTestBase() {

    /**
     * Taking the first value of the session flow suspends; offMain runs it on another thread and
     * idles the main looper meanwhile, so a value that depends on pending app work can still
     * arrive.
     */
    private fun session() = offMain { repo.session.first() }

    /**
     * Matching only nodes under a dialog matters where the same label is also on the screen
     * behind, as "Выйти" is on the profile screen and in its confirmation dialog.
     */
    private fun dialogButton(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).onFirst().performClick()

    /** The login form scrolls: its button may lie below the test screen's fold. */
    private fun submit() = compose.onNodeWithText("Войти").performScrollTo().performClick()

    @Test
    fun noSessionShowsTheLoginScreen() {
        launch()
        waitFor("Вход для ученика")
        waitFor("Войти")
    }

    @Test
    fun storedSessionCheckedByMeShowsHomeWithoutUpdateNoticeFor20() {
        launchHome() // the update JSON says 20: this very build
        // The "me" request must carry the stored token, which shows the start-up check reuses the
        // saved session.
        assertTrue(server.requests.any { it.action == "me" && it.token == session().token })
        assertFalse("Доступно обновление" in screenTexts())
    }

    @Test
    fun rejectedSessionShowsLoginAndIsCleared() {
        // The server does not know this token, so the "me" check rejects it and the app must drop
        // both token and name.
        runBlocking { store.saveLogin("bogus", "Иван Иванов", 7) }
        launch()
        waitFor("Вход для ученика")
        assertTrue(server.requests.any { it.action == "me" && it.token == "bogus" })
        // Clearing can finish after the login screen appears, so the test polls instead of reading
        // once.
        eventually { session().token == null }
        assertEquals("", session().name)
    }

    @Test
    fun networkFailureAtStartKeepsTheStudentLoggedIn() {
        loggedInAs()
        // Binding port 0 and closing the socket yields a local port with nothing listening, so
        // requests fail to connect instead of getting an HTTP answer; unlike a rejected token,
        // that must keep the session.
        val closedPort = ServerSocket(0).use { it.localPort }
        runBlocking { repo.setBaseUrl("http://127.0.0.1:$closedPort") }
        launch()
        waitFor("Нет связи с сервером", substring = true) // home's error, under the tab bar
        waitFor("Профиль")
        assertFalse("Вход для ученика" in screenTexts())
        assertEquals("Иван Иванов", session().name)
        assertNotNull(session().token)
    }

    @Test
    fun optionalUpdateOffersLater() {
        // 21 is above this build's 20, so an update is offered; with no minimum version above 20
        // it stays optional and shows "Позже".
        server.setUpdate(21)
        launch()
        waitFor("Доступно обновление")
        dialogButton("Позже")
        waitGone("Доступно обновление")
    }

    @Test
    fun requiredUpdateHasNoLaterAndStaysAfterUpdate() {
        server.setUpdate(21, minVersionCode = 21)
        launch()
        waitFor("Доступно обновление")
        assertFalse("Позже" in screenTexts())
        dialogButton("Обновить")
        // Robolectric records the intent the app tried to start instead of opening anything;
        // nextStartedActivity takes it from that record.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.rustore.ru/catalog/app/ru.ralbevel.student", opened.dataString)
        // The notice is still on screen after the tap, so a required update cannot be passed by
        // tapping "Обновить".
        waitFor("Доступно обновление")
    }

    @Test
    fun loginChecksFieldsShowsTheServerMessageAndOpensHome() {
        launch()
        // Submitting with both fields empty must show the app's own message.
        submit()
        waitFor("Введите логин и пароль")
        // In tree order the first text field is the login and the second the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("ivanov")
        fields[1].performTextInput("wrong")
        submit()
        waitFor("Неверный логин или пароль")
        // Replacement rather than input, since the field still holds the wrong password and input
        // would append to it.
        fields[1].performTextReplacement("secret1")
        submit()
        waitFor("Иван Иванов", substring = true)
        assertEquals(7, session().studentId)
    }

    @Test
    fun logoutFromProfileReturnsToLoginWithLoginDataCleared() {
        launchHome()
        click("Профиль")
        waitFor("Выйти")
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        waitFor("Выйти из аккаунта?")
        dialogButton("Выйти")
        waitFor("Вход для ученика")
        eventually { session().token == null }
        // After logout the name and student id are back to "" and 0, the same empty values
        // startServer stores.
        assertEquals(listOf("", 0), session().let { listOf(it.name, it.studentId) })
        assertTrue(server.requests.any { it.action == "logout" })
    }

    @Test
    fun unauthorizedOnAnAuthedCallReturnsToLogin() {
        launchHome()
        // Only the next get_profile call answers 401; opening the profile tab makes that call, and
        // a 401 on an authorized call must end the session.
        server.failNext("get_profile", 401)
        click("Профиль")
        waitFor("Вход для ученика")
        eventually { session().token == null }
    }
}
