/*
 * Tests for reading a topic and taking its test, the exam, training and the marathon, all driven
 * through MainActivity. Answers are matched to the question bank by the question text on screen.
 * Request bodies logged by the server confirm what was sent. The exam's timer is advanced by
 * idling Robolectric's main looper. The marathon tests check that progress resumes in the same
 * session, that a failed last answer is sent again, and that a finished marathon starts from
 * question 1.
 */
package ru.ralbevel.student

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralbevel.student.data.MarathonProgress

/**
 * Waiting for the marathon card confirms the ABM topics screen has loaded before scrolling to the
 * topic.
 */
private fun AppTestBase.openTopic(title: String) {
    tab("ПДД")
    click("Билеты ABM")
    waitFor("Марафон ПДД")
    scrollAndClick(title)
}

/** J7 read a topic and J8 take a test, through MainActivity and the server stand-in. */
class TopicAndTestTest : AppTestBase() {

    @Test
    fun topicShowsItsTheoryIsMarkedReadLeadsToNeighboursAndItsTest() {
        launchHome()
        openTopic("Общие положения")
        waitFor("Тема 1 из 5")
        for (block in listOf("Основные термины", "пассажиры транспортных средств", "ЗАПОМНИТЬ", "ГЛАВНАЯ ДОРОГА")) waitFor(block)
        // Scrolling to the "Следующая" button at the end of the theory comes before the read mark
        // is expected.
        compose.onNodeWithText("Следующая").performScrollTo()
        waitFor("прочитано")
        compose.waitUntil(5_000) { server.requests.any { it.action == "mark_topic_read" } }
        assertEquals(1, lastBody("mark_topic_read")["topic_id"].asInt)

        tap("Следующая")
        waitFor("Тема 2 из 5")
        waitFor("Дорожные знаки")
        tap("Предыдущая")
        waitFor("Тема 1 из 5")
        waitGone("Тема 2 из 5")
        // The " · 5" suffix is the topic's question count.
        click("Закрепить тестом · 5")
        waitFor("Тест: Общие положения")
        waitFor("Вопрос 1 из 5")
        assertEquals(1, lastBody("start_test")["topic_id"].asInt)
    }

    @Test
    fun topicWithoutQuestionsHasItsTestInKurganOnly() {
        loggedInAs()
        // The first app run is closed before logging in as the second city's student.
        val shadrinsk = launch()
        openTopic("Экзамен в Госавтоинспекции")
        waitFor("Вопросы добавляются")
        shadrinsk.close()

        loggedInAs("petrov", "secret2")
        launch()
        openTopic("Экзамен в Госавтоинспекции")
        click("Закрепить тестом")
        waitFor("Вопрос 1 из 5")
        // The Kurgan student's start_test request is tagged with its city.
        assertEquals("kurgan", server.requests.last { it.action == "start_test" }.city)
    }

    @Test
    fun topicTestWithHintResultAndReview() {
        launchHome()
        openTopic("Общие положения")
        click("Закрепить тестом · 5")
        waitFor("Вопрос 1 из 5")
        click("подсказка")
        // Finds which bank question is on screen; its explanation is the hint, and its id must
        // match the quiz_answer request.
        val first = bank.first { it["text"].asString in screenTexts() }
        waitFor(first["explanation"].asString)
        assertEquals(first["id"].asInt, lastBody("quiz_answer")["question_id"].asInt)

        // One wrong answer out of five gives 80% and "Ошибок: 1 из 5", which still fails the topic
        // test.
        answer(right = false)
        click("Далее")
        for (n in 2..5) {
            waitFor("Вопрос $n из 5")
            answer()
            click(if (n < 5) "Далее" else "Завершить")
        }
        waitFor("Тест не пройден")
        waitFor("Ошибок: 1 из 5")
        waitFor("80%")

        // Opening a numbered result row starts the review at that answer.
        tap("1. " + first["text"].asString)
        waitFor("Ответ 1 из 5")
        tap("Следующий")
        waitFor("Ответ 2 из 5")
        tap("Предыдущий")
        waitFor("Ответ 1 из 5")
        click("К результатам")
        waitFor("Тест не пройден")
    }

    @Test
    fun examRunsOnItsTimerWithoutHintsAndEndsOnTheThirdError() {
        launchHome()
        scrollAndClick("Экзамен")
        // The exam starts with 20 questions, a 20:00 timer and room for 3 errors.
        waitFor("Вопрос 1 из 20 · 20:00 · ошибок 0/3")
        assertTrue("подсказка" !in screenTexts())
        // Five one-second idles of the main looper move the timer from 20:00 to 19:55.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        waitFor("Вопрос 1 из 20 · 19:55 · ошибок 0/3")

        answer(right = false)
        click("Далее")
        // A wrong answer adds 2 questions, so the total becomes 22.
        waitFor("Ошибка — добавлено 2 вопросов")
        waitFor("Вопрос 2 из 22", substring = true)
        answer(right = false)
        click("Далее")
        waitFor("ошибок 2/3", substring = true)
        answer(right = false)
        click("Далее")
        // The third wrong answer ends the exam without finishing the questions.
        waitFor("Экзамен не сдан")
        waitFor("Экзамен завершён")
    }

    @Test
    fun trainingShowsTheVerdictAfterEachAnswer() {
        launchHome()
        tab("ПДД")
        click("Билеты ABM")
        click("Тренировочный экзамен")
        // Training shows a counter of errors but no timer.
        waitFor("Вопрос 1 из 16 · ошибок 0/3")
        // answer returns the bank entry it answered, whose explanation then follows the verdict.
        val q = answer()
        click("Далее")
        waitFor("Верно")
        waitFor(q["explanation"].asString)
        click("Далее")
        waitFor("Вопрос 2 из 16 · ошибок 0/3")
        answer(right = false)
        click("Далее")
        waitFor("Неверно")
        waitFor("Ошибка — добавлено 2 вопросов")
    }

    @Test
    fun marathonSendsItsAnswersAndReopensAtTheSameQuestion() {
        launchHome()
        tab("ПДД")
        click("Билеты ABM")
        click("Марафон ПДД")
        waitFor("Вопрос 1 из 24")
        answer()
        click("Далее")
        waitFor("Верно")
        // The session id is kept so the resumed marathon can be shown to reuse it.
        val session = lastBody("answer_question")["session_id"]
        click("Далее")
        waitFor("Вопрос 2 из 24")
        val second = bank.first { it["text"].asString in screenTexts() }

        // More than one "Назад" node can exist; the first one opens the exit prompt.
        compose.onAllNodesWithContentDescription("Назад")[0].performClick()
        click("Выйти")
        waitGone("Вопрос 2 из 24")
        click("Марафон ПДД")
        waitFor("Продолжаем марафон с того же места")
        waitFor("Вопрос 2 из 24")
        waitFor(second["text"].asString)
        answer()
        click("Далее")
        waitFor("Верно")
        assertEquals(second["id"], lastBody("answer_question")["question_id"])
        // Resuming continues the same server session instead of starting a new one.
        assertEquals(session, lastBody("answer_question")["session_id"])
    }

    @Test
    fun marathonsLastAnswerIsSentAgainAfterAFailureAndAFinishedMarathonStartsAnew() {
        loggedInAs()
        // A marathon left at its last question, the others already answered on the server.
        val last = runBlocking {
            val started = repo.startTest("marathon")
            val qs = started.questions!!
            // The first 23 of 24 questions are answered on the server, each with option 0.
            qs.dropLast(1).forEach { repo.answerQuestion(started.session_id, it.id, 0, emptyList()) }
            // Saved progress holds the session, its questions and the last index, so opening the
            // marathon resumes at 24 of 24.
            MarathonProgress.save(MarathonProgress.State(started.session_id, qs, emptyMap(), emptyMap(), qs.lastIndex, 0))
            qs.last()
        }
        launch()
        tab("ПДД")
        click("Билеты ABM")
        click("Марафон ПДД")
        waitFor("Вопрос 24 из 24")
        // The last answer fails once. The screen stays on 24 of 24, and the second "Завершить"
        // sends it again.
        server.failNext("answer_question")
        answer()
        click("Завершить")
        waitFor("Сервер временно недоступен")
        waitFor("Вопрос 24 из 24")
        click("Завершить")
        waitFor("Марафон завершён")
        // Two requests for the last question: the failed one and its resend.
        assertEquals(2, server.requests.count { it.action == "answer_question" && it.body["question_id"].asInt == last.id })

        click("Закрыть")
        waitGone("Марафон завершён")
        click("Марафон ПДД")
        waitFor("Вопрос 1 из 24")
        // After a finished marathon the saved progress is gone, so there is no resume notice.
        compose.onNodeWithText("Продолжаем марафон с того же места").assertDoesNotExist()
    }
}
