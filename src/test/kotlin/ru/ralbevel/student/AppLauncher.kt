package ru.ralbevel.student

import org.junit.Test

/**
 * The README's start command: `mvn -B test -Dtest=AppLauncher`. Starts the school server stand-in,
 * points the app at it, launches MainActivity under Robolectric and prints what the screen shows.
 * Its name is outside Surefire's test patterns, so the test command does not run it.
 */
class AppLauncher : AppTestBase() {
    @Test
    fun start() {
        println("School server stand-in: ${server.baseUrl} (student ivanov / secret1)")
        launch()
        waitFor("Войти")
        println("— MainActivity shows —")
        screenTexts().forEach(::println)
    }
}
