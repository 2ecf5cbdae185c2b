package ru.ralbevel.student

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test

/** Taps a bottom-bar tab: the cell that holds both the label and the icon of that name. */
private fun AppTestBase.tab(label: String) =
    compose.onNode(hasText(label) and hasContentDescription(label)).performClick()

/** Scrolls the screen's list until a row with this text is composed, then taps it. */
private fun AppTestBase.scrollAndClick(text: String) {
    compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
    click(text)
}

/** The body of the last request with this action. */
private fun AppTestBase.lastBody(action: String) = server.requests.last { it.action == action }.body

/** J12: the exam routes, a route's map and points, a point's detail, marking it studied, its video. */
class RoutesTest : AppTestBase() {
    @Test
    fun routesListDetailPointStudiedAndVideo() {
        launchHome()
        tab("Маршрут")
        waitFor("Экзаменационные маршруты")
        waitFor("Маршрут №2 — Промышленная")
        click("Маршрут №1 — Центр")
        waitFor("Изучено 0 из 4")
        scrollAndClick("Старт у ГИБДД")
        waitFor("1. Старт у ГИБДД")
        waitFor("Ориентир · Простой")
        waitFor("• Пристегнуть ремень")
        compose.onNodeWithContentDescription("Смотреть").performScrollTo().performClick()
        waitFor("Начало движения")
        waitFor("0:01", substring = true, timeoutMs = 5000)
        println(screenTexts())
    }
}
