package ru.ralbevel.student

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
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
/** The question bank of the server stand-in, to know the right answer of a question by its text. */
val bank: List<JsonObject> = JsonParser.parseString(File("stubs/server/school-data.json").readText()).asJsonObject
    .getAsJsonArray("questions").map { it.asJsonObject }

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

    /** Waits for something other than the screen, letting the app's coroutines run on the main looper meanwhile. */
    fun eventually(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Runs a repository call off the main thread, which keeps running the app's coroutines meanwhile. */
    fun <T> offMain(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        val end = System.currentTimeMillis() + 15_000
        while (!result.isDone && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return result.get(1, TimeUnit.SECONDS)
    }

    /** Taps a bottom-bar tab: the cell that holds both the label and the icon of that name. */
    fun tab(label: String) {
        val cell = hasText(label) and hasContentDescription(label)
        compose.waitUntil(15_000) { compose.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cell).performClick()
    }

    /** Scrolls to a row of the current screen (forms and lists scroll) and taps it. */
    fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Scrolls the screen's list item by item until this text is composed, then taps it. */
    fun scrollAndClick(text: String) {
        val list = compose.onAllNodes(hasScrollAction())[0]
        var i = 0
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) list.performScrollToIndex(i++)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps the right option (or a wrong one) of the question on screen, found by its text: the options are shuffled. */
    fun answer(right: Boolean = true): JsonObject {
        val texts = screenTexts()
        val q = bank.first { it["text"].asString in texts }
        val options = q.getAsJsonArray("options").map { it.asString }
        val correct = q["correct_index"].asInt
        tap(options[if (right) correct else (correct + 1) % options.size])
        return q
    }

    /** The body of the last request with this action. */
    fun lastBody(action: String) = server.requests.last { it.action == action }.body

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
