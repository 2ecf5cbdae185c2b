package ru.ralbevel.student.ui.screens.test

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.theme.vectorBg

private val LETTERS = listOf("А", "Б", "В", "Г", "Д", "Е")

// Test screen: header, content for the current test state and the exit/finish confirmations.
@Composable
fun TestScreen(
    repo: StudentRepository,
    type: String,
    moduleId: Int?,
    topicId: Int?,
    subtopicId: Int?,
    title: String,
    onClose: () -> Unit,
) {
    // viewModel() returns the instance already stored for this owner, so the factory arguments
    // take effect only when it is first created.
    val model: TestViewModel = viewModel(
        factory = TestViewModel.factory(repo, type, moduleId, topicId, subtopicId)
    )
    var showExitConfirm by remember { mutableStateOf(false) }
    var showFinishConfirm by remember { mutableStateOf(false) }
    // Picks the finish dialog text. Both dialog buttons reset it, so a later dialog does not
    // inherit it.
    var pendingFinish by remember { mutableStateOf(false) }
    val baseUrl = LocalBaseUrl.current

    Column(
        Modifier.fillMaxSize().background(vectorBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val headerTitle = when {
            model.reviewIndex != null -> "Разбор ответа"
            else -> title
        }
        // Review takes priority over the finished subtitle. reviewIndex is zero-based, so index 0
        // of 10 results reads "Ответ 1 из 10".
        val headerSubtitle = when {
            model.result != null && model.reviewIndex == null ->
                if (model.isStrict) "Экзамен завершён"
                else if (model.isMarathon) "Марафон завершён"
                else "Тест завершён"
            model.reviewIndex != null ->
                "Ответ ${(model.reviewIndex ?: 0) + 1} из ${model.result?.results?.size ?: 0}"
            model.questions.isNotEmpty() -> buildString {
                append("Вопрос ${model.current + 1} из ${model.questions.size}")
                if (model.isExam) {
                    // timeLeft is split into minutes and zero-padded seconds, e.g. 125 becomes
                    // "2:05".
                    append(" · %d:%02d".format(model.timeLeft / 60, model.timeLeft % 60))
                }
                // The strict-mode error count is shown against a fixed limit of 3.
                if (model.isStrict) append(" · ошибок ${model.errors}/3")
            }
            else -> null
        }
        DarkHeader(
            title = headerTitle,
            subtitle = headerSubtitle,
            onBack = {
                when {
                    // Back closes an open review first. After a result it leaves the screen.
                    // During a running test it asks before exiting.
                    model.reviewIndex != null -> model.closeReview()
                    model.result != null -> onClose()
                    else -> showExitConfirm = true
                }
            },
            trailing = {
                if (model.result == null && model.reviewIndex == null) {
                    // The close icon appears only while the test is running. After the result,
                    // back handles leaving.
                    IconButton(onClick = { showExitConfirm = true }) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }
            },
        )
        // Branch order matters: loading hides everything, and an error replaces content only when
        // no questions are loaded. If questions exist, an error falls through to the question or
        // result views.
        when {
            model.loading -> LoadingBox(label = "Готовим вопросы…")
            model.error != null && model.questions.isEmpty() ->
                ErrorBox(message = model.error ?: "", onRetry = model::start)
            model.questions.isEmpty() ->
                ErrorBox(message = "Вопросов не найдено", onRetry = model::start)
            model.result != null -> {
                // The when condition has just checked result for null; it is read once into a
                // local for both branches.
                val result = model.result!!
                if (model.reviewIndex != null) {
                    ReviewContent(
                        result,
                        model.reviewIndex ?: 0,
                        baseUrl,
                        { model.openReview((model.reviewIndex ?: 0) - 1) },
                        { model.openReview((model.reviewIndex ?: 0) + 1) },
                        { model.closeReview() },
                    )
                } else {
                    // The marathon and exam flags come from the type string passed in, not from
                    // the model.
                    ResultContent(
                        result,
                        type == "marathon",
                        type == "exam" || type == "train_exam",
                        { idx -> model.openReview(idx) },
                        model::start,
                        onClose,
                    )
                }
            }
            else -> RunningContent(
                model,
                baseUrl,
                {
                    // Strict mode leaves advancing to primaryNext. Otherwise "next" moves forward
                    // until the last question. There it asks for confirmation only if some
                    // questions are unanswered, and submits straight away if not.
                    when {
                        model.isStrict -> model.primaryNext()
                        model.current < model.questions.lastIndex -> model.next()
                        model.unanswered > 0 -> {
                            pendingFinish = true
                            showFinishConfirm = true
                        }
                        else -> model.submit()
                    }
                },
            )
        }
    }

    if (showExitConfirm) {
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            confirmButton = {
                TextButton(onClick = { showExitConfirm = false; onClose() }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirm = false }) { Text("Остаться") }
            },
            title = { Text("Выйти из теста?") },
            text = { Text("Прогресс будет потерян.") },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White,
        )
    }
    if (showFinishConfirm) {
        AlertDialog(
            onDismissRequest = { showFinishConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showFinishConfirm = false
                    pendingFinish = false
                    model.submit()
                }) { Text("Завершить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showFinishConfirm = false
                    pendingFinish = false
                }) { Text("Отмена") }
            },
            title = { Text("Завершить тест?") },
            text = {
                Text(
                    if (pendingFinish)
                        "Вы ответили на ${model.questions.size - model.unanswered} из ${model.questions.size}. Неотвеченные вопросы засчитываются как ошибки."
                    else "Проверить ответы и узнать результат?"
                )
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = Color.White,
        )
    }
}
