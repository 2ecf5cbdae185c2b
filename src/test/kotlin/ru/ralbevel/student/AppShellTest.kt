package ru.ralbevel.student

import org.junit.Test

/** J1-J4: the start, the update notice, logging in and out, through MainActivity and the server stand-in. */
class AppShellTest : AppTestBase() {

    @Test
    fun noSessionShowsTheLoginScreen() {
        launch()
        waitFor("Вход для ученика")
        waitFor("Войти")
    }
}
