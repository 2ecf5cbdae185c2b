/*
 * Tests the profile screen: the student's data, renaming, the password form's checks and the
 * logout confirmation. openProfile logs in, opens the profile tab and waits for the login handle.
 * inDialog limits matches to dialog nodes, because labels such as "Выйти" also appear on the
 * screen behind. Results are confirmed against the server: its request log for calls that must not
 * happen, and a fresh repository call for what was saved.
 */
package ru.ralbevel.student

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

private fun AppTestBase.openProfile() {
    launchHome()
    // Matching both the text and the content description picks the bottom-bar cell, as tab does.
    compose.onNode(hasText("Профиль") and hasContentDescription("Профиль")).performClick()
    waitFor("@ivanov")
}


private fun AppTestBase.inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** J14 the profile: its data, the name, the password, the logout dialog; through MainActivity and the server stand-in. */
class ProfileTest : AppTestBase() {

    @Test
    fun profileDataAndANameChange() {
        openProfile()
        // The study dates appear in the long "d MMMM yyyy" form that formatDateLong produces.
        for (t in listOf("Иван Иванов", "Шадринск", "Группа Б-12", "Обучение", "1 сентября 2026", "30 июня 2027")) waitFor(t)

        tap("Изменить имя")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextClearance()
        click("Сохранить")
        waitFor("Имя не может быть пустым")
        // An empty name is refused in the app, before any update_profile request.
        assertTrue(server.requests.none { it.action == "update_profile" })

        // The spaces around the name are trimmed before saving, as the read-back below shows.
        field.performTextInput("  Иван Сергеев ")
        click("Сохранить")
        waitFor("Имя обновлено")
        waitFor("Иван Сергеев")
        assertEquals("Иван Сергеев", offMain { repo.profile() }.student?.name)
    }

    @Test
    fun passwordRulesThenAChangeThenTheLogoutDialog() {
        openProfile()
        tap("Сменить пароль")
        fun attempt(old: String, new: String, repeat: String, message: String) {
            inDialog("Текущий пароль").performTextReplacement(old)
            inDialog("Новый пароль").performTextReplacement(new)
            inDialog("Повторите новый").performTextReplacement(repeat)
            click("Сохранить")
            waitFor(message)
        }
        attempt("", "", "", "Заполните все поля")
        attempt("secret1", "short", "short", "Новый пароль — минимум 6 символов")
        attempt("secret1", "newpass1", "newpass2", "Пароли не совпадают")
        attempt("secret1", "secret1", "secret1", "Новый пароль совпадает с текущим")
        // None of the four failed attempts above reached the server.
        assertTrue(server.requests.none { it.action == "change_password" })
        // The server checks the current password and its refusal is shown in the dialog.
        attempt("wrong11", "newpass1", "newpass1", "Текущий пароль указан неверно")
        attempt("secret1", "newpass1", "newpass1", "Пароль изменён")

        tap("Выйти")
        waitFor("Выйти из аккаунта?")
        click("Отмена")
        waitGone("Выйти из аккаунта?")
        tap("Выйти")
        inDialog("Выйти").performClick()
        waitFor("Вход для ученика")
        // Logging in with the new password returns the unchanged name, which shows the change was
        // saved on the server.
        assertEquals("Иван Иванов", offMain { repo.login("ivanov", "newpass1") }.name)
    }
}
