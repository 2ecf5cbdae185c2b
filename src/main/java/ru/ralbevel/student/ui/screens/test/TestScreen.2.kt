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
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.theme.vectorGreen
import ru.ralbevel.student.ui.theme.vectorGreenSoft
import ru.ralbevel.student.ui.theme.vectorInk
import ru.ralbevel.student.ui.theme.vectorLine
import ru.ralbevel.student.ui.theme.vectorMuted
import ru.ralbevel.student.ui.theme.vectorRed
import ru.ralbevel.student.ui.theme.vectorRedSoft

/**
 * Labels for the first six answer options, in display order.
 */
private val LETTERS = listOf("А", "Б", "В", "Г", "Д", "Е")

@Composable
private fun RunningContent(
    vm: TestViewModel,
    baseUrl: String,
    onFurther: () -> Unit,
) {
    // Returns before anything is drawn when the current index is out of range or the list is
    // empty. Because of this, the division on the progress line below never sees a size of zero.
    val question = vm.questions.getOrNull(vm.current) ?: return
    val selected = vm.answers[question.id]
    val feedback = vm.feedback
    // Counts the questions that have a non-null entry in vm.answers, so it can differ from the
    // progress bar when the user jumps back.
    val answered = vm.questions.count { vm.answers[it.id] != null }
    // Progress follows the position, not the number of answers. For example, current = 2 of 5
    // questions gives (2 + 1) / 5 = 0.6, even if nothing is answered yet.
    val progress = (vm.current + 1).toFloat() / vm.questions.size.toFloat()

    Column(modifier = Modifier.fillMaxSize()) {
        // Тонкий прогресс-бар
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = vectorRed,
            trackColor = vectorLine,
        )

        // weight(1f) gives the scrolling area all the height left over, so the bottom bar stays
        // pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 16.dp),
        ) {
            // The spacer sits inside the let, so no gap is left when there is no notice.
            vm.notice?.let { n ->
                Text(
                    n,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(vectorRedSoft)
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    color = vectorRed,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
            }

            // Бейдж вопроса
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number is padded to two digits: question 3 shows "03", and 12 stays "12".
                // From 100 on, the text simply grows.
                Text(
                    "ВОПРОС ${(vm.current + 1).toString().padStart(2, '0')}",
                    style = MaterialTheme.typography.labelSmall,
                    color = vectorRed,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.weight(1f))
                Text("отвечено $answered из ${vm.questions.size}",
                    style = MaterialTheme.typography.bodySmall, color = vectorMuted, fontSize = 11.sp)
                // The hint button is shown only outside exam mode. The hint panel below depends
                // only on vm.hint being set.
                if (!vm.isExam) {
                    TextButton(onClick = { vm.requestHint() },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                        Icon(Icons.Rounded.Lightbulb, null, Modifier.size(15.dp), vectorRed)
                        Spacer(Modifier.width(4.dp))
                        Text("подсказка", style = MaterialTheme.typography.labelLarge, color = vectorRed)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = question.text.orEmpty(),
                style = MaterialTheme.typography.headlineSmall,
                color = vectorInk,
                fontSize = 20.sp,
                lineHeight = 27.sp,
            )

            // When absoluteUrl yields null, both the image frame and its spacer are skipped.
            val imageUrl = absoluteUrl(question.image_url, baseUrl)
            if (imageUrl != null) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, vectorLine, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The height cap together with Fit scales tall images down to at most 260 dp
                    // instead of cropping them.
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
                    // A hint with a blank explanation still shows its header and the close link.
                    if (!h.explanation.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(h.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF4B2E0A), fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The option index is compared with both the stored answer and
                // feedback.correctIndex, so all three must use the order that displayOptions
                // returns.
                vm.displayOptions(question).forEachIndexed { index, label ->
                    val isSelected = selected == index
                    // The correct option is marked only once feedback exists. It is marked whether
                    // or not it was picked.
                    val isCorrect = feedback != null && index == feedback.correctIndex
                    // A wrong mark needs the option to be selected, so at most one option is ever
                    // marked wrong.
                    val isWrong = feedback != null && !feedback.isCorrect && isSelected
                    // The fallback is red, just like the wrong case. The accent is only used by
                    // the correct and wrong icons below.
                    val accent = when { isCorrect -> vectorGreen; isWrong -> vectorRed; else -> vectorRed }
                    // Once feedback arrives, the options stop reacting to taps. Before that,
                    // tapping the option that is already selected acts like the bottom "next"
                    // button instead of re-selecting it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                when {
                                    // The order matters: a correctly chosen option is both correct
                                    // and selected, and this branch makes it green. The same order
                                    // is repeated for the border, the circle and the trailing
                                    // icon.
                                    isCorrect -> vectorGreenSoft
                                    isWrong -> vectorRedSoft
                                    isSelected -> vectorRedSoft
                                    else -> Color.White
                                }
                            )
                            .border(
                                if (isCorrect || isWrong || isSelected) 1.5.dp else 1.dp,
                                when {
                                    isCorrect -> vectorGreen
                                    isWrong -> vectorRed
                                    isSelected -> vectorRed
                                    else -> vectorLine
                                },
                                RoundedCornerShape(16.dp),
                            )
                            .clickable(enabled = feedback == null) {
                                // Тап по уже выбранному варианту — «Далее»
                                if (selected == index) onFurther() else vm.selectAnswer(index)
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
                                        isCorrect -> vectorGreen
                                        isWrong -> vectorRed
                                        isSelected -> vectorRed
                                        else -> Color(0xFFF1F2F4)
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only six letters exist. From the seventh option on, the 1-based
                            // number is shown instead, so index 6 reads "7".
                            Text(
                                LETTERS.getOrNull(index) ?: (index + 1).toString(),
                                color = if (isCorrect || isWrong || isSelected) Color.White else vectorMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.width(11.dp))
                        Text(label, style = MaterialTheme.typography.bodyMedium, color = vectorInk,
                            fontSize = 14.5.sp, lineHeight = 20.sp, modifier = Modifier.weight(1f))
                        // Correct is checked before wrong, so an option never shows both icons.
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
                                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(19.dp), vectorRed)
                            }
                        }
                    }
                }
            }

            // The verdict panel appears only after feedback exists. Its colours follow
            // feedback.isCorrect, not the option the user picked.
            if (feedback != null) {
                Spacer(Modifier.height(14.dp))
                val bg = if (feedback.isCorrect) vectorGreenSoft else vectorRedSoft
                val accent = if (feedback.isCorrect) vectorGreen else vectorRed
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
                    // A blank explanation is skipped, so only the verdict line remains.
                    if (!feedback.explanation.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(feedback.explanation.orEmpty(), style = MaterialTheme.typography.bodySmall,
                            color = vectorInk, fontSize = 12.5.sp, lineHeight = 18.sp)
                    }
                }
            }

            vm.error?.let { err ->
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(vectorRedSoft, RoundedCornerShape(12.dp))
                        .padding(11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(15.dp), vectorRed)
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
            // The back button is disabled on the first question and dimmed, so it cannot move the
            // index below zero.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(if (vm.current > 0) Color(0xFFF3F4F6) else Color(0xFFF8F8F9))
                    .clickable(enabled = vm.current > 0) { vm.previous() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.ChevronLeft, "Назад",
                    tint = if (vm.current > 0) vectorInk else vectorLine)
            }
            Spacer(Modifier.width(10.dp))
            // The main button is disabled until the current question has an answer. Which action
            // it performs is left to onFurther.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected != null) vectorRed else vectorRed.copy(alpha = 0.35f))
                    .clickable(enabled = selected != null) { onFurther() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While submitting, a spinner replaces the label on the button.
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
