/*
 * Renders a quiz in Compose. There are three views: answering questions, a result summary, and a
 * review of one answer. TestScreen gets a TestViewModel from a factory built from the route
 * arguments. On each recomposition it reads the model's loading, error, questions, result and
 * reviewIndex to choose a view. User actions go back to the model through callbacks such as
 * selectAnswer, next, submit, openReview, closeReview and start, and the screen then redraws from
 * the model's new state. ResultContent passes a zero-based answer index to openReview, and
 * ReviewContent then uses that same index to look up the answer in the response's results.
 */
package ru.ralbevel.student.ui.screens.test

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.model.SubmitTestResponse
import ru.ralbevel.student.data.model.TestAnswerResult
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.components.PrimaryButton
import ru.ralbevel.student.ui.components.ProgressRing
import ru.ralbevel.student.ui.components.SecondaryButton
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorBlueSoft
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft

/**
 * Letter labels for options, looked up by zero-based option index. There are six entries, so an
 * index of 6 or more falls back to a one-based number: index 6 shows "7". RunningContent and
 * ReviewContent both use this fallback.
 */
private val LETTERS = listOf("А", "Б", "В", "Г", "Д", "Е")

// Test screen: header, content for the current test state and the exit/finish confirmations.
@Composable
fun TestScreen(
    repo: StudentRepository,
    type: String,
    topicId: Int?,
    categoryId: Int?,
    count: Int?,
    title: String,
    onClose: () -> Unit,
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when there
    // is one. The factory, and so the route arguments passed to it, only take effect when no
    // instance exists yet.
    val model: TestViewModel = viewModel(
        factory = TestViewModel.factory(repo, type, topicId, categoryId, count)
    )
    // These flags use remember, not rememberSaveable. An open dialog therefore does not survive a
    // configuration change, while the view model's state does.
    var showExitConfirm by remember { mutableStateOf(false) }
    var showFinishConfirm by remember { mutableStateOf(false) }
    // Set together with showFinishConfirm when the user finishes with unanswered questions. The
    // finish dialog reads it to choose between the answered-count warning and the plain question.
    var pendingFinish by remember { mutableStateOf(false) }
    // Base URL taken from the composition. It goes to absoluteUrl to resolve question and answer
    // image paths in the running and review views.
    val baseUrl = LocalBaseUrl.current

    Column(
        Modifier.fillMaxSize().background(VectorBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // During review the header shows a fixed review title. In every other state it shows the
        // title passed in.
        val headerTitle = when {
            model.reviewIndex != null -> "Разбор ответа"
            else -> title
        }
        // Branch order matters. A finished test that is not under review shows the completion
        // text. Review shows its position. A running test shows the question counter. Null (no
        // subtitle) covers loading and error states, where there are no questions yet.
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
                    // Seconds left are split with integer division and modulo, and the seconds are
                    // padded to two digits. Example: timeLeft 125 gives " · 2:05".
                    append(" · %d:%02d".format(model.timeLeft / 60, model.timeLeft % 60))
                }
                // In strict mode the error count is shown against a fixed 3, for example "ошибок
                // 1/3". This screen does not enforce that limit itself.
                if (model.isStrict) append(" · ошибок ${model.errors}/3")
            }
            else -> null
        }
        // The back arrow depends on state. In review it returns to the results, after a finished
        // test it leaves the screen, and otherwise it asks for confirmation before leaving.
        DarkHeader(
            title = headerTitle,
            subtitle = headerSubtitle,
            onBack = {
                when {
                    model.reviewIndex != null -> model.closeReview()
                    model.result != null -> onClose()
                    else -> showExitConfirm = true
                }
            },
            trailing = {
                if (model.result == null && model.reviewIndex == null) {
                    IconButton(onClick = { showExitConfirm = true }) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }
            },
        )
        // The first matching branch wins. Loading hides everything else. A model error gets the
        // full-screen ErrorBox only when there are no questions; once questions exist, the error
        // appears inside RunningContent instead. Both error boxes retry through model.start.
        when {
            model.loading -> LoadingBox(text = "Готовим вопросы…")
            model.error != null && model.questions.isEmpty() ->
                ErrorBox(message = model.error ?: "", onRetry = model::start)
            model.questions.isEmpty() ->
                ErrorBox(message = "Вопросов не найдено", onRetry = model::start)
            model.result != null -> {
                // The non-null check in the branch condition guards this read. The local val keeps
                // one reference for both child composables.
                val result = model.result!!
                if (model.reviewIndex != null) {
                    // The previous and next callbacks only shift reviewIndex by one. The range is
                    // kept by the enabled flags on ReviewContent's buttons, which block index -1
                    // and any index past the last result.
                    ReviewContent(
                        result,
                        model.reviewIndex ?: 0,
                        baseUrl,
                        { model.openReview((model.reviewIndex ?: 0) - 1) },
                        { model.openReview((model.reviewIndex ?: 0) + 1) },
                        { model.closeReview() },
                    )
                } else {
                    // The marathon and exam flags come from the route's type string, not from the
                    // model. Both "exam" and "train_exam" get exam wording. The row callback
                    // passes the tapped zero-based index straight to openReview.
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
                    // Strict mode and the marathon leave advancing to primaryNext. Otherwise "next"
                    // moves forward until the last question. There it asks for confirmation only if
                    // some questions are unanswered, and submits straight away if not.
                    when {
                        // The strict and marathon checks come before the position check. In those
                        // modes the same button and the same repeat tap on an option always go to
                        // primaryNext, even on the last question.
                        model.isStrict || model.isMarathon -> model.primaryNext()
                        model.current < model.questions.lastIndex -> model.next()
                        // On the last question with unanswered questions left, both dialog flags
                        // are set together. The dialog then shows how many were answered before
                        // the user commits.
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

    // Confirming only closes the screen through onClose; it does not submit anything. Dismissing
    // by tapping outside just hides the dialog.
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
    // Only the confirm button calls submit. Example text: with 20 questions and 3 unanswered, it
    // reads "Вы ответили на 17 из 20".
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

/**
 * Draws the question at vm.current: its options, any feedback, hint, notice and error, and a
 * bottom bar with back and primary buttons. It reads all state from the model on each
 * recomposition. Option taps go to selectAnswer or, on a second tap, to onNext.
 */
@Composable
private fun RunningContent(
    vm: TestViewModel,
    baseUrl: String,
    onNext: () -> Unit,
) {
    // If current is outside the list, nothing is drawn and the function returns early. Because a
    // question was found here, questions.size is at least 1 in the division below.
    val question = vm.questions.getOrNull(vm.current) ?: return
    // The answers map is keyed by question id and holds the chosen option index, which is compared
    // with the displayed index below. Null means the current question is unanswered, which also
    // disables the main button.
    val selected = vm.answers[question.id]
    val feedback = vm.feedback
    // Counts questions that have any stored answer. Example: 20 questions with 5 answered shows
    // "отвечено 5 из 20".
    val answered = vm.questions.count { vm.answers[it.id] != null }
    // Progress follows the position, not the number answered. Example: current 4 of 20 gives (4 +
    // 1) / 20 = 0.25.
    val progress = (vm.current + 1).toFloat() / vm.questions.size.toFloat()

    Column(modifier = Modifier.fillMaxSize()) {
        // Тонкий прогресс-бар
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = VectorRed,
            trackColor = VectorLine,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 16.dp),
        ) {
            // An optional notice from the model appears as a red banner above the question badge.
            // Null hides the banner and its spacer.
            vm.notice?.let { n ->
                Text(
                    n,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(VectorRedSoft)
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    color = VectorRed,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
            }

            // Бейдж вопроса
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number is padded to two digits: question 3 shows "ВОПРОС 03", question 12
                // shows "ВОПРОС 12", and 100 or more is not shortened.
                Text(
                    "ВОПРОС ${(vm.current + 1).toString().padStart(2, '0')}",
                    style = MaterialTheme.typography.labelSmall,
                    color = VectorRed,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.weight(1f))
                Text("отвечено $answered из ${vm.questions.size}",
                    style = MaterialTheme.typography.bodySmall, color = VectorMuted, fontSize = 11.sp)
                // The hint button is left out entirely in exam mode. In every other mode it calls
                // requestHint.
                if (!vm.isExam) {
                    TextButton(onClick = { vm.requestHint() },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        Icon(Icons.Rounded.Lightbulb, null, Modifier.size(15.dp), VectorRed)
                        Spacer(Modifier.width(4.dp))
                        Text("подсказка", style = MaterialTheme.typography.labelLarge, color = VectorRed)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = question.text.orEmpty(),
                style = MaterialTheme.typography.headlineSmall,
                color = VectorInk,
                fontSize = 20.sp,
                lineHeight = 27.sp,
            )

            // When absoluteUrl gives null for this question's image path and base URL, the whole
            // image frame and its spacer are skipped.
            val imageUrl = absoluteUrl(question.image_url, baseUrl)
            if (imageUrl != null) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, VectorLine, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    NetworkImage(
                        url = imageUrl,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp)
                            .padding(8.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            // Подсказка (только в тренировке)
            vm.hint?.let { h ->
                Spacer(Modifier.height(12.dp))
                // The hint card appears while vm.hint is non-null, and its "закрыть" link clears
                // it through clearHint. The heading shows even when the explanation is blank; only
                // the body text is skipped.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFFF6E5))
                        .padding(13.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Lightbulb, null, Modifier.size(17.dp), Color(0xFFB45309))
                        Spacer(Modifier.width(7.dp))
                        Text("Подсказка", style = MaterialTheme.typography.titleSmall,
                            color = Color(0xFF92400E), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text("закрыть", fontSize = 11.sp, color = Color(0xFFB45309),
                            modifier = Modifier.clickable { vm.clearHint() })
                    }
                    if (!h.explanation.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(h.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF4B2E0A), fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One index space is used here for three things: what selectAnswer stores, the
                // stored answer compared in isSelected, and feedback.correctIndex. All of them
                // refer to positions in the list displayOptions returns.
                vm.displayOptions(question).forEachIndexed { index, label ->
                    val isSelected = selected == index
                    // With feedback present, the correct option is always marked, whatever was
                    // picked. Only the picked option can be marked wrong. Example: picked 1 while
                    // correctIndex is 2 makes option 2 green and option 1 red.
                    val isCorrect = feedback != null && index == feedback.correctIndex
                    val isWrong = feedback != null && !feedback.isCorrect && isSelected
                    val accent = when { isCorrect -> VectorGreen; isWrong -> VectorRed; else -> VectorRed }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                when {
                                    // Correct is checked first, so an option that is both picked
                                    // and correct is drawn green, not in the selected red.
                                    isCorrect -> VectorGreenSoft
                                    isWrong -> VectorRedSoft
                                    isSelected -> VectorRedSoft
                                    else -> Color.White
                                }
                            )
                            .border(
                                if (isCorrect || isWrong || isSelected) 1.5.dp else 1.dp,
                                when {
                                    // The border follows the same precedence as the background,
                                    // and any highlighted state gets the thicker 1.5.dp border.
                                    isCorrect -> VectorGreen
                                    isWrong -> VectorRed
                                    isSelected -> VectorRed
                                    else -> VectorLine
                                },
                                RoundedCornerShape(16.dp),
                            )
                            .clickable(enabled = feedback == null) {
                                // Тап по уже выбранному варианту — «Далее»
                                if (selected == index) onNext() else vm.selectAnswer(index)
                            }
                            .padding(horizontal = 13.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(27.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // The letter circle is filled with the same colour as the
                                        // border state, and its text turns white whenever that
                                        // fill is coloured.
                                        isCorrect -> VectorGreen
                                        isWrong -> VectorRed
                                        isSelected -> VectorRed
                                        else -> Color(0xFFF1F2F4)
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                LETTERS.getOrNull(index) ?: (index + 1).toString(),
                                color = if (isCorrect || isWrong || isSelected) Color.White else VectorMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.width(11.dp))
                        Text(label, style = MaterialTheme.typography.bodyMedium, color = VectorInk,
                            fontSize = 14.5.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
                        // Only one trailing icon is shown, chosen in the same correct, wrong,
                        // selected order as the colours.
                        when {
                            isCorrect -> {
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(19.dp), accent)
                            }
                            isWrong -> {
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(19.dp), accent)
                            }
                            isSelected -> {
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(19.dp), VectorRed)
                            }
                        }
                    }
                }
            }

            // The feedback card colour and icon follow feedback.isCorrect. The explanation is
            // shown only when it is not blank.
            if (feedback != null) {
                Spacer(Modifier.height(14.dp))
                val bg = if (feedback.isCorrect) VectorGreenSoft else VectorRedSoft
                val accent = if (feedback.isCorrect) VectorGreen else VectorRed
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(bg)
                        .padding(13.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (feedback.isCorrect) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
                            null, Modifier.size(17.dp), accent,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            text = if (feedback.isCorrect) "Верно" else "Неверно",
                            style = MaterialTheme.typography.titleSmall,
                            color = accent,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    if (!feedback.explanation.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(feedback.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall,
                            color = VectorInk, fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }

            // A model error that arrives while questions are on screen, such as a failed submit,
            // appears here rather than replacing the screen.
            vm.error?.let { err ->
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(VectorRedSoft, RoundedCornerShape(12.dp))
                        .padding(11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(15.dp), VectorRed)
                    Spacer(Modifier.width(7.dp))
                    Text(err, style = MaterialTheme.typography.bodySmall, color = Color(0xFFB00022))
                }
            }

        }

        // Нижняя панель — назад / далее/закончить
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is greyed out and not clickable on the first question (current 0),
            // so previous is only called when there is a question before this one.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (vm.current > 0) Color(0xFFF3F4F6) else Color(0xFFF8F8F9))
                    .clickable(enabled = vm.current > 0) { vm.previous() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.ChevronLeft, "Назад",
                    tint = if (vm.current > 0) VectorInk else VectorLine)
            }
            Spacer(Modifier.width(10.dp))
            // The main button is disabled until the current question has an answer. Which action
            // it performs is left to onNext.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected != null) VectorRed else VectorRed.copy(alpha = 0.35f))
                    .clickable(enabled = selected != null) { onNext() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner replaces the label while submitting, but clicks are still governed
                // only by whether there is an answer.
                if (vm.submitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else if (vm.current < vm.questions.lastIndex) {
                    Text("Далее", style = MaterialTheme.typography.labelLarge, color = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Rounded.ChevronRight, null, Modifier.size(17.dp), Color.White)
                } else {
                    Icon(Icons.Rounded.Flag, null, Modifier.size(16.dp), Color.White)
                    Spacer(Modifier.width(7.dp))
                    Text("Завершить", style = MaterialTheme.typography.labelLarge, color = Color.White)
                }
            }
        }
    }
}

/**
 * Shows the submitted result: a percentage ring, a pass or fail title and message, an error count,
 * a tappable list of answers that opens review, and pinned retry and close buttons.
 */
@Composable
private fun ResultContent(
    result: SubmitTestResponse,
    isMarathon: Boolean,
    isExam: Boolean,
    onAnswerClick: (Int) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // Integer percentage that rounds down: 17 of 20 gives 85, and 2 of 3 gives 66. A total of 0
    // gives 0 instead of dividing by zero.
    val pct = if (result.total > 0) result.correct_count * 100 / result.total else 0
    val answers = result.results ?: emptyList()
    // A marathon never counts as failed here, so its ring, banner and title are always green
    // whatever result.passed says.
    val hasFailed = !result.passed && !isMarathon
    val color = if (hasFailed) VectorRed else VectorGreen

    Column(
        modifier =
            Modifier
                .fillMaxSize(),
    ) {
        // ── Прокручиваемое тело ───────────────────────────────────────────────
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(top = 24.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Кольцо результата
            ProgressRing(
                progress = pct,
                diameter = 132.dp,
                strokeWidth = 11.dp,
                color = color,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "$pct%",
                        color = VectorInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        "${result.correct_count} из ${result.total}",
                        color = VectorMuted,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Marathon wording comes first. Pass or fail always comes from result.passed; the
            // threshold texts below are fixed strings and are not computed here.
            Text(
                text =
                    if (isMarathon) {
                        "Марафон завершён"
                    } else if (isExam) {
                        if (result.passed) "Экзамен сдан" else "Экзамен не сдан"
                    } else {
                        if (result.passed) "Тест пройден" else "Тест не пройден"
                    },
                style = MaterialTheme.typography.headlineSmall,
                color = color,
            )

            Spacer(Modifier.height(5.dp))

            Text(
                text =
                    if (isMarathon) {
                        "Все вопросы банка пройдены. Разберите ответы, чтобы закрепить материал."
                    } else if (isExam) {
                        if (result.passed) "Экзамен сдан: допущено не более двух ошибок." else "Экзамен не сдан: допущено более двух ошибок."
                    } else {
                        if (result.passed) "Отличная работа — порог 90% преодолён." else "Нужно не менее 90% правильных. Разберите ошибки и попробуйте снова."
                    },
                style = MaterialTheme.typography.bodySmall,
                color = VectorMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 14.dp),
            )

            Spacer(Modifier.height(20.dp))

            // Баннер pass/fail
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (hasFailed) VectorRedSoft else VectorGreenSoft)
                        .padding(13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (hasFailed) Icons.Rounded.ErrorOutline else Icons.Rounded.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = color,
                )
                Spacer(Modifier.width(9.dp))
                // Errors are total minus correct. Example: total 20 with 17 correct shows "Ошибок:
                // 3 из 20" on failure and "Ошибок: 3" otherwise.
                Text(
                    text =
                        if (hasFailed) {
                            "Ошибок: ${result.total - result.correct_count} из ${result.total}"
                        } else {
                            "Ошибок: ${result.total - result.correct_count}"
                        },
                    style = MaterialTheme.typography.titleMedium,
                    color = VectorInk,
                    fontSize = 13.5.sp,
                )
            }

            Spacer(Modifier.height(20.dp))

            // Заголовок «Разбор ответов» и число ответов
            if (answers.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Разбор ответов",
                        style = MaterialTheme.typography.titleLarge,
                        color = VectorInk,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        answers.size.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = VectorMuted,
                    )
                }
                Spacer(Modifier.height(9.dp))

                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The index is zero-based. The same index goes to AnswerRow and to
                    // onAnswerClick, so the callback must accept 0 for the first answer.
                    answers.forEachIndexed { index, ans ->
                        AnswerRow(
                            index = index,
                            result = ans,
                            onClick = { onAnswerClick(index) },
                        )
                    }
                }
            }
        }

        // ── Закреплённые кнопки снизу ─────────────────────────────────────────────────
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Retry calls the start function passed in from TestScreen, which reloads
                // questions within the same view model.
                SecondaryButton(
                    text = "Ещё раз",
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                )
                // A weight of 1.3 against 1 gives the close button the larger share of the row
                // width.
                Box(modifier = Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) {
                    PrimaryButton(text = "Закрыть", onClick = onClose)
                }
            }
        }
    }
}

// One answer in the result list: its number and text, a correct or wrong badge, and a chevron.
@Composable
private fun AnswerRow(index: Int, result: TestAnswerResult, onClick: () -> Unit) {
    // The whole row is one click target. Its background is a faded green or red depending on
    // whether the answer was correct.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(13.dp))
        .background(
            if (result.is_correct) VectorGreenSoft.copy(alpha = 0.55f)
            else VectorRedSoft.copy(alpha = 0.6f)
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 11.dp)

    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val badgeModifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(if (result.is_correct) VectorGreen else VectorRed)

        // The circular badge repeats the result as a check or a cross on green or red.
        Box(modifier = badgeModifier, contentAlignment = Alignment.Center) {
            Icon(imageVector = (if (result.is_correct) Icons.Rounded.Check else Icons.Rounded.Close), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
        }

        Spacer(Modifier.width(10.dp))

        // index is zero-based, so the first answer (index 0) shows as "1. …". A null text leaves only
        // the number and dot. Weight 1f gives the text the leftover width, which keeps the chevron
        // at the right edge.
        Text(text = ("${index + 1}. ${result.text ?: ""}"), modifier = Modifier.weight(1f), color = VectorInk, fontSize = 12.5.sp, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)

        Spacer(Modifier.width(6.dp))

        Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = VectorMuted)
    }
}

/**
 * Shows one graded answer from response.results at position: its text, image, options marked
 * correct or chosen, an explanation, previous and next buttons, and a pinned return to results. A
 * position outside the list draws nothing.
 */
@Composable
private fun ReviewContent(
    response: SubmitTestResponse,
    position: Int,
    baseUrl: String,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onResults: () -> Unit
) {
    val results = response.results.orEmpty()
    val result = results.getOrNull(position) ?: return
    val image = absoluteUrl(result.image_url, baseUrl)
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 0.dp)
                .padding(top = 16.dp, bottom = 18.dp)
        ) {
            Text(result.text.orEmpty(), fontSize = 20.sp, lineHeight = 27.sp, color = VectorInk, style = MaterialTheme.typography.headlineSmall)
            if (image != null) {
                Spacer(Modifier.height(13.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, VectorLine, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) { NetworkImage(image, modifier = Modifier.fillMaxWidth().heightIn(max = 250.dp).padding(8.dp), contentScale = ContentScale.Fit) }
            }
            Spacer(Modifier.height(15.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Options come from the result itself, not from the running view's displayOptions.
                // The correct_index and selected_index refer to this list's order.
                result.options.orEmpty().forEachIndexed { index, option ->
                    val isCorrect = index == result.correct_index
                    val isSelected = index == result.selected_index
                    val bg = when { isCorrect -> VectorGreenSoft; isSelected -> VectorRedSoft; else -> Color.White }
                    val border = when { isCorrect -> VectorGreen; isSelected -> VectorRed; else -> VectorLine }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(15.dp))
                            .background(bg)
                            .border(1.2.dp, border, RoundedCornerShape(15.dp))
                            .padding(horizontal = 13.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.size(26.dp).clip(CircleShape).background(when { isCorrect -> VectorGreen; isSelected -> VectorRed; else -> Color(0xFFF1F2F4) }),
                            contentAlignment = Alignment.Center
                        ) {
                            // The same fallback as getOrNull in the running view: indices past the
                            // six letters show a one-based number.
                            val letter = if (index in LETTERS.indices) LETTERS[index] else (index + 1).toString()
                            Text(letter, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (isCorrect || isSelected) Color.White else VectorMuted)
                        }
                        Spacer(Modifier.width(10.dp))
                        Text(option, modifier = Modifier.weight(1f), fontSize = 14.sp, color = VectorInk, style = MaterialTheme.typography.bodyMedium)
                        // At most one icon per option: a green check for the correct one,
                        // otherwise a red cross if it was the user's choice.
                        when { isCorrect -> Icon(imageVector = Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = VectorGreen); isSelected -> Icon(imageVector = Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = VectorRed) }
                    }
                }
            }
            // The explanation card is shown only when the explanation is not blank.
            if (!result.explanation.isNullOrBlank()) {
                Spacer(Modifier.height(15.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(VectorBlueSoft).padding(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(imageVector = Icons.Rounded.Lightbulb, contentDescription = null, modifier = Modifier.size(17.dp), tint = VectorBlue)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("ПОЧЕМУ ТАК", style = MaterialTheme.typography.labelSmall, color = VectorBlue, letterSpacing = 1.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(result.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall, color = Color(0xFF27364D), fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    // Position 0 disables "Предыдущий", so onPrevious never moves the index to -1.
                    SecondaryButton("Предыдущий", enabled = position > 0, onClick = onPrevious)
                }
                Box(modifier = Modifier.weight(1f)) {
                    // Disabled at the last result. With a single result both buttons are disabled.
                    SecondaryButton("Следующий", enabled = position < results.lastIndex, onClick = onNext)
                }
            }
        }
        // This pinned button calls onResults, which TestScreen routes to closeReview to return to
        // the result summary.
        Row(modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp)) {
            PrimaryButton("К результатам", onClick = onResults)
        }
    }
}
