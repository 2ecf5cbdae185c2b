/*
 * Tests the AI instructor chat: opening it from the home list, quick and typed questions, the
 * retry after errors, reading aloud and voice input. The helpers are extensions on AppTestBase so
 * they reach its compose rule and server. chatMessages reads the server's request log, which
 * counts every chat call the app made, automatic retries included. Speech runs on Robolectric's
 * shadows: the test registers a recognition service and a text-to-speech language, then plays the
 * engines' callbacks by hand.
 */
package ru.ralbevel.student

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Matched with substring = true, since the answer bubble holds more text than this sentence.
 */
private const val EXAM_ANSWER = "На теоретическом экзамене 20 вопросов и 20 минут."
/**
 * Title of the video card that comes with the answer to the crossroads question; its appearance
 * marks that this answer has arrived.
 */
private const val VIDEO = "Как проехать перекрёсток равнозначных дорог"

private fun AppTestBase.openChat() {
    // The home list is lazy, so the chat row may not be composed yet; scrolling to index 5
    // composes it before it is looked up.
    compose.onAllNodes(hasScrollAction())[0].performScrollToIndex(5)
    // The click action is run directly rather than through a touch at the node's position, which
    // may lie outside the visible area.
    compose.onNodeWithText("AI-инструктор").performSemanticsAction(SemanticsActions.OnClick)
    waitFor("Онлайн-помощник по ПДД")
}

/** Taps a row of the chat's list, wherever the list has scrolled it. */
private fun AppTestBase.tapRow(text: String) {
    waitFor(text)
    compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * onNode fails when more than one node matches, so this relies on the chat screen having a single
 * text field.
 */
private fun AppTestBase.ask(text: String) {
    compose.onNode(hasSetTextAction()).performTextInput(text)
    compose.onNodeWithContentDescription("Отправить").performClick()
}

/**
 * The "message" field of each chat request body, in the order sent; a retried request appears once
 * per attempt.
 */
private fun AppTestBase.chatMessages() = server.requests.filter { it.action == "chat" }.map { it.body["message"].asString }

/** J13 the AI instructor chat, through MainActivity and the server stand-in. */
class ChatTest : AppTestBase() {

    @Test
    fun quickQuestionAndAnAnswerWithItsVideo() {
        launchHome()
        openChat()
        // A quick-question row sends its own text as the message, as the later request list shows.
        tapRow("Сколько ошибок можно на экзамене?")
        waitFor(EXAM_ANSWER, substring = true)
        ask("Кому уступать на равнозначном перекрёстке?")
        waitFor("На перекрёстке равнозначных дорог уступайте", substring = true)
        waitFor("Правило «помехи справа» на примере.")
        tapRow(VIDEO)
        // The started activity's data is the video's address under the server's base URL.
        assertEquals("${server.baseUrl}/media/sample.mp4", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("Сколько ошибок можно на экзамене?", "Кому уступать на равнозначном перекрёстке?"), chatMessages())
        // The history goes with the second question: the greeting, the first question and its answer.
        assertEquals(3, server.requests.last { it.action == "chat" }.body.getAsJsonArray("history").size())
    }

    @Test
    fun anErrorOffersRetryAndA5xxIsRetried() {
        launchHome()
        openChat()
        // Only the next chat call fails with 400; the count of 1 shows a 400 is not retried
        // automatically and the error is shown instead.
        server.failNext("chat", 400)
        tapRow("Сколько ошибок можно на экзамене?")
        waitFor("Сервер временно недоступен")
        assertEquals(1, chatMessages().size)
        // The retry row resends the question and must go away once the answer arrives.
        tapRow("Ещё раз")
        waitFor(EXAM_ANSWER, substring = true)
        waitGone("Ещё раз")

        // Two 500s then a success: the typed question makes three requests, so the total becomes 2
        // + 3 = 5.
        server.failNext("chat", 500, times = 2)
        ask("Кому уступать на равнозначном перекрёстке?")
        // The retries wait 700 ms each on the main looper's clock.
        compose.waitUntil(15_000) {
            // idleFor moves the looper's clock forward 100 ms on each poll, so the delayed retries
            // come due; plain idle would not advance time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            chatMessages().size == 5
        }
        waitFor(VIDEO)
        assertEquals(5, chatMessages().size)
        // After the retries succeed, no error bubble is left on screen.
        assertEquals(0, screenTexts().count { it == "Сервер временно недоступен" })
    }

    @Test
    fun listenSpeaksAndTheMicrophoneAsksThenSendsWhatItHeard() {
        // Registers Russian as available on the shadow text-to-speech engine, so the chat can
        // speak in that locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
        // Registers a service for the recognition intent, so the device appears to have a speech
        // recognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } })
        loggedInAs()
        // The scenario is kept to reach the activity for the permission callback.
        val scenario = launch()
        waitFor("Иван Иванов", substring = true)
        openChat()

        // The engine reports it is ready, as a device's engine does once bound.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        tapRow("Прослушать")
        compose.waitForIdle()
        // The first spoken line is the greeting, so "Прослушать" reads that message.
        assertEquals("Здравствуйте! Я AI-инструктор автошколы «Вектор».", engine.lastSpokenText.lines().first())
        // QUEUE_FLUSH makes a new reading replace any speech still in progress.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)
        // The engine has said it all: the button offers to listen again.
        waitFor("Прослушать")

        // Without the RECORD_AUDIO permission the first tap must request it.
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            // The person allows it: listening starts at once.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Robolectric shows no permission dialog, so the result callback is called by hand
            // with a grant.
            @Suppress("DEPRECATION") activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Слушаю… скажите вопрос")
        // The heard text is sent like a typed question and answered the same way.
        hear("Сколько ошибок можно на экзамене?")
        waitFor(EXAM_ANSWER, substring = true)

        // With the permission held, a tap listens without asking again.
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        compose.onNodeWithContentDescription("Голосовой ввод").performClick()
        waitFor("Слушаю… скажите вопрос")
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        hear("Кому уступать на равнозначном перекрёстке?")
        waitFor(VIDEO)
        assertEquals(listOf("Сколько ошибок можно на экзамене?", "Кому уступать на равнозначном перекрёстке?"), chatMessages())
    }

    /**
     * Packs the text into a results bundle and fires onResults on the latest recognizer, the one
     * the last tap created.
     */
    private fun hear(text: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }
}
