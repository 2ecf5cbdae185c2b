package ru.ralbevel.student

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralbevel.student.data.MarathonProgress
import ru.ralbevel.student.data.SessionStore
import ru.ralbevel.student.data.Tenant
import ru.ralbevel.student.stubs.SchoolServer
import ru.rustore.sdk.pushclient.RuStorePushClient

/**
 * Starts the school server stand-in, points the stored base URL and the two outside addresses at
 * it, resets what survives between tests in one sandbox (the session store, the marathon, the push
 * topics), and launches MainActivity as the launcher would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: SchoolServer
    private var scenario: ActivityScenario<MainActivity>? = null

    val app: StudentApp get() = ApplicationProvider.getApplicationContext()
    val repo get() = app.container.repository
    val store get() = SessionStore(app)

    @Before
    fun startServer() {
        server = SchoolServer().start()
        System.setProperty("kurgan.api.host", server.kurganHost)
        System.setProperty("update.url", server.updateUrl)
        runBlocking {
            store.saveLogin("", "", 0, Tenant.SHADRINSK.id)
            store.clear()
            store.clearPushToken()
            repo.setBaseUrl(server.baseUrl)
        }
        MarathonProgress.clear()
        RuStorePushClient.topics.clear()
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop()
    }

    /** Stores a session as a finished login would, before the app starts. */
    fun loggedInAs(login: String = "ivanov", password: String = "secret1") = runBlocking { repo.login(login, password) }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Launches the app logged in and waits for the home screen. */
    fun launchHome() {
        loggedInAs()
        launch()
        waitFor("Иван Иванов", substring = true)
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
    }

    fun waitGone(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring = substring).performClick()
    }

    /** All texts on screen, in tree order: what a person would read. */
    fun screenTexts(): List<String> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .map { it.text }
    }
}
