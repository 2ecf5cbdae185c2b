/*
 * Screen tests for Home, the ПДД tab, notifications and exam routes. They drive MainActivity
 * through Compose test rules and check each screen's text and the request bodies the test server
 * recorded. The see helper scrolls a screen's first scrollable list until a row is reached.
 * backHome waits for Home's dashboard to be fetched again before reading it. Home and the ПДД tab
 * run at a phone-sized Robolectric configuration so their lists have room to lay out.
 */
package ru.ralbevel.student

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Robolectric resource qualifiers: 360 dp wide and 800 dp high.
 */
private const val PHONE = "w360dp-h800dp"

/** Scrolls the screen's list, once it has loaded, to the row with this text (a list of no height makes this spin for good). */
private fun AppTestBase.see(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
    // A missing list or row makes the scroll throw; runCatching turns that into another try until
    // the 15 s limit.
    runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring)) }.isSuccess
}

/** Goes back to Home, which reloads its dashboard on each return: waits for that load, not the old content. */
private fun AppTestBase.backHome(through: () -> Unit = { Espresso.pressBack() }) {
    // Counts dashboard loads so far; the count must rise after navigating back.
    fun loads() = server.requests.count { it.action == "get_dashboard" }
    val n = loads()
    through()
    // Waiting for a new load keeps the old dashboard's text from satisfying the next checks too
    // early.
    eventually { loads() > n }
    waitFor("Здравствуйте,")
}

/**
 * J5: the home dashboard and its shortcuts. On Robolectric's default 470 dp high screen Home's fixed
 * header leaves its list no height at all, so these run on a common phone's size.
 */
@Config(qualifiers = PHONE)
class HomeTest : AppTestBase() {
    /** Logs in, reads a topic and finishes a topic test through the repository: correct count and total. */
    private fun studentWithALastResult() = runBlocking {
        loggedInAs()
        // One read topic out of six gives Home's "1 из 6 тем", and topic 2 becomes the one to
        // continue.
        repo.markTopicRead(2)
        val started = repo.startTest("topic", topicId = 2)
        val questions = started.questions.orEmpty()
        // Every answer is index 0, so the score depends on the bank; the returned pair is what
        // Home must show.
        repo.submitTest(started.session_id, questions, questions.associate { it.id to 0 })
            .let { it.correct_count to it.total }
    }

    @Test
    fun homeShowsNameProgressUnreadAndLastResult() {
        val (correct, total) = studentWithALastResult()
        launch()
        waitFor("Иван Иванов")
        waitFor("Шадринск · B · Группа Б-12")
        waitFor("1 из 6 тем")
        waitFor("Новые уведомления от автошколы: 2")
        see("Продолжить изучение")
        waitFor("Дорожные знаки")
        see("Последний результат")
        // The expected line is built from the same correct count and total the server returned.
        see("$correct из $total правильно")
    }

    @Test
    fun homeShortcutsReachTheirScreens() {
        studentWithALastResult()
        launch()
        waitFor("Иван Иванов")
        // Each step back waits for the dashboard reload; by default it uses the system back press.
        fun back(through: () -> Unit = { Espresso.pressBack() }) = backHome(through)
        click("Продолжить")
        waitFor("Выберите раздел")
        // "Продолжить" opens the ПДД tab, so the return goes through the Home tab rather than a
        // back press.
        back { tab("Главная") }
        see("Дорожные знаки")
        click("Дорожные знаки")
        waitFor("Тема 2 из 5")
        back()
        see("Ошибки")
        click("Ошибки")
        waitFor("Мои ошибки")
        // The mistakes screen is left through its own back arrow.
        back { compose.onNodeWithContentDescription("Назад").performClick() }
        see("Экзаменационный маршрут")
        click("Экзаменационный маршрут")
        waitFor("Точки экзамена · Шадринск")
        back { tab("Главная") }
        see("AI-инструктор")
        click("AI-инструктор")
        waitFor("Онлайн-помощник по ПДД")
        back()
        see("Экзамен")
        click("Экзамен")
        waitFor("Пробный экзамен")
        waitFor("Вопрос 1 из", substring = true)
        // The exam is started with type exam and 20 questions.
        assertEquals("exam", lastBody("start_test")["test_type"].asString)
        assertEquals(20, lastBody("start_test")["count"].asInt)
        back()
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitFor("Непрочитанных: 2")
        back()
        see("Новые уведомления от автошколы: 2")
        click("Новые уведомления от автошколы: 2")
        waitFor("Непрочитанных: 2")
        back()
        see("Последний результат")
        // The last-result row ends in "правильно", so a substring match finds it.
        compose.onNodeWithText("правильно", substring = true).performClick()
        waitFor("История тестов и экзаменов")
    }
}

/** J6: the ПДД tab: categories, a category's topics and search, the training and marathon cards. */
@Config(qualifiers = PHONE)
class PddTabTest : AppTestBase() {
    @Test
    fun categoriesTopicsAndSearch() {
        launchHome()
        tab("ПДД")
        waitFor("Выберите раздел")
        // The last category card being shown confirms the category list has loaded.
        waitFor("Билеты CD")
        click("Билеты ABM")
        waitFor("5 тем")
        waitFor("Проезд перекрёстков")
        // The replacement overwrites the whole query each time; "знак" keeps only "Дорожные
        // знаки".
        compose.onNode(hasSetTextAction()).performTextReplacement("знак")
        waitFor("Дорожные знаки")
        waitGone("Проезд перекрёстков")
        compose.onNode(hasSetTextAction()).performTextReplacement("самолёт")
        waitFor("Ничего не нашлось")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor("Выберите раздел")
        click("Билеты CD")
        waitFor("1 тема")
        waitFor("Перевозка грузов и пассажиров")
        // The query was cleared with the switch: the new category's topics show unfiltered.
        compose.onNodeWithText("Ничего не нашлось").assertDoesNotExist()
    }

    @Test
    fun aSlowCategoryDoesNotReplaceTheTopicsOfTheOneOpenedAfterIt() {
        launchHome()
        tab("ПДД")
        // ABM's topics are answered 2 s late. The user leaves and opens CD, whose topics arrive at
        // once.
        server.delayNext("get_topics", 2_000)
        click("Билеты ABM")
        waitFor("Загружаем темы…")
        compose.onNodeWithContentDescription("Назад").performClick()
        click("Билеты CD")
        waitFor("Перевозка грузов и пассажиров")
        // Real time is waited past the delayed reply (3 s against 2 s), so the late ABM list has
        // arrived before the check.
        val slowAnswered = System.currentTimeMillis() + 3_000
        eventually { System.currentTimeMillis() > slowAnswered }
        waitFor("1 тема")
        // "Общие положения" belongs to ABM; its absence shows the late reply did not overwrite
        // CD's list.
        compose.onNodeWithText("Общие положения").assertDoesNotExist()
    }

    @Test
    fun trainingAndMarathonStartTheirTests() {
        launchHome()
        tab("ПДД")
        click("Билеты ABM")
        click("Тренировочный экзамен")
        waitFor("Вопрос 1 из", substring = true)
        waitFor("Тренировочный экзамен")
        lastBody("start_test").let {
            // Training is sent with category 1 (ABM) and 20 questions.
            assertEquals("training", it["test_type"].asString)
            assertEquals(1, it["category_id"].asInt)
            assertEquals(20, it["count"].asInt)
        }
        Espresso.pressBack()
        click("Марафон ПДД")
        waitFor("Вопрос 1 из 24", substring = true)
        waitFor("Марафон ПДД")
        lastBody("start_test").let {
            assertEquals("marathon", it["test_type"].asString)
            // The marathon body carries neither a category nor a count.
            assertFalse(it.has("category_id") || it.has("count"))
        }
    }
}

/** J11: the notifications, one marked read (a failed mark rolls back), all marked read. */
class NotificationsTest : AppTestBase() {
    /**
     * Ids of every mark request in the order they were sent, including failed ones.
     */
    private fun marked() = server.requests.filter { it.action == "mark_notification_read" }.map { it.body["id"].asInt }

    @Test
    fun listOneReadAndAllRead() {
        launchHome()
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitFor("Непрочитанных: 2")
        waitFor("Экзамен в ГИБДД")
        waitFor("Оплата обучения")
        // The first mark of topic 2 fails. The unread count stays at 2, and a second click
        // succeeds.
        server.failNext("mark_notification_read")
        click("Новая тема")
        eventually { marked() == listOf(2) }
        waitFor("Непрочитанных: 2")
        click("Новая тема")
        waitFor("Непрочитанных: 1")
        click("Прочитать все")
        waitFor("Все прочитаны")
        waitGone("Прочитать все")
        // The failed and the successful mark of 2, plus 1 from "Прочитать все". Notification 3 is
        // already read, so it is never sent.
        eventually { marked().sorted() == listOf(1, 2, 2) }
        backHome()
        compose.onNodeWithText("Новые уведомления", substring = true).assertDoesNotExist()
    }

    @Test
    fun aFailedMarkLeavesTheRestOfAllGoing() {
        launchHome()
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitFor("Непрочитанных: 2")
        // The failure hits the first mark that "Прочитать все" sends (id 1); id 2 is still sent
        // after it.
        server.failNext("mark_notification_read")
        click("Прочитать все")
        waitFor("Все прочитаны")
        eventually { marked() == listOf(1, 2) }
        val read = offMain { repo.notifications().notifications.orEmpty().associate { it.id to it.is_read } }
        // On the server only 1 stays unread: the failed mark was not repeated.
        assertEquals(mapOf(1 to false, 2 to true, 3 to true), read)
    }
}

/** J12: the exam routes, a route's map and points, a point's detail, marking it studied, its video. */
class RoutesTest : AppTestBase() {
    @Test
    fun routesListDetailPointStudiedAndVideo() {
        launchHome()
        tab("Маршрут")
        waitFor("Экзаменационные маршруты")
        see("Маршрут №2 — Промышленная")
        see("Маршрут №1 — Центр")
        click("Маршрут №1 — Центр")
        // A route of four points, none of them studied yet.
        waitFor("Изучено 0 из 4")
        see("Старт у ГИБДД")
        click("Старт у ГИБДД")
        waitFor("1. Старт у ГИБДД")
        waitFor("Ориентир · Простой")
        waitFor("• Пристегнуть ремень")
        waitFor("• Не включён указатель поворота")
        waitFor("• п. 8.1")
        // The player shows the video's title and controls, and the length (1 s) of the file it loaded
        // from the point's video_url on the stand-in.
        compose.onNodeWithContentDescription("Смотреть").performScrollTo().performClick()
        waitFor("Начало движения")
        compose.onNodeWithContentDescription("Назад 10 секунд").assertExists()
        waitFor("/ 0:01", substring = true)
        compose.onNodeWithContentDescription("Закрыть").performClick()
        waitGone("Начало движения")
        compose.onNodeWithText("Отметить изученной").performScrollTo().performClick()
        waitFor("Точка изучена")
        waitFor("Изучено 1 из 4")
        // The start point has id 11; marking it raises the count to 1 of 4.
        assertEquals(11, lastBody("mark_point_studied")["route_point_id"].asInt)
    }
}
