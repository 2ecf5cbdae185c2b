/*
 * Checks the results screen and the mistakes screen against test runs recorded before MainActivity
 * starts. takeTopicTest starts and submits a topic test through the repository, answering its
 * first questions wrong. The app is then launched, and its screens must show the averages,
 * verdicts and per-answer details that those submissions produced.
 */
package ru.ralbevel.student

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** A topic test taken through the repository before the app starts: the first [wrong] questions answered wrong. */
private fun AppTestBase.takeTopicTest(topicId: Int, wrong: Int) = runBlocking {
    // Needs a logged-in session, so callers run loggedInAs first.
    val s = repo.startTest("topic", topicId)
    val qs = s.questions.orEmpty()
    // A wrong answer is the correct index plus one, wrapped by % 3; for example, correct index 2
    // becomes 0. The other questions keep their correct index.
    repo.submitTest(s.session_id, qs, qs.mapIndexed { i, q -> q.id to (bank.first { it["id"].asInt == q.id }["correct_index"].asInt + if (i < wrong) 1 else 0) % 3 }.toMap())
}

/** J9 results and J10 mistakes, through MainActivity and the server stand-in. */
class ResultsAndMistakesTest : AppTestBase() {

    @Test
    fun resultsListWithAverageAndPassedAndOneResultsAnswers() {
        loggedInAs()
        // Topic 1 is all right (100%). Topic 2 has 2 of 5 wrong, giving 3/5 (60%). That makes an
        // average of (100 + 60) / 2 = 80% and one test of two passed.
        takeTopicTest(1, wrong = 0)
        takeTopicTest(2, wrong = 2)
        launch()
        waitFor("Иван Иванов", substring = true)
        // Both the text and the content description must match, so only the navigation item is
        // chosen.
        compose.onNode(hasText("Итоги") and hasContentDescription("Итоги")).performClick()
        waitFor("80%")
        waitFor("Сдано: 1 из 2")
        waitFor("100%")
        click("Дорожные знаки")
        waitFor("Тест не сдан")
        waitFor("60%")
        waitFor("3/5")
        waitFor("1. Какую форму имеют предупреждающие знаки?")
        // The first question was shifted to a wrong option, so the saved answer differs from the
        // correct one.
        waitFor("Ваш ответ: Синий прямоугольник")
        waitFor("Правильный ответ: Треугольник с красной каймой")
    }

    @Test
    fun mistakesListAndTheTestMadeOfThemClearsThem() {
        loggedInAs()
        // Two wrong answers leave two questions to review, which the heading shows.
        takeTopicTest(1, wrong = 2)
        launch()
        waitFor("Иван Иванов", substring = true)
        scrollAndClick("Ошибки")
        waitFor("2 вопроса на повтор")
        waitFor("Какое место называется перекрёстком?")
        waitFor("Правильно: Место пересечения дорог на одном уровне")
        click("Пройти тест по ошибкам")
        waitFor("Работа над ошибками")
        waitFor("Вопрос 1 из 2")
        answer()
        click("Далее")
        waitFor("Вопрос 2 из 2")
        answer()
        click("Завершить")
        // Both mistakes were answered right here, so the test passes at 100% and the mistakes list
        // empties.
        waitFor("Тест пройден")
        waitFor("100%")
        click("Закрыть")
        waitFor("Ошибок нет")
    }
}
