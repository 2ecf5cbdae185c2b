package ru.ralbevel.student.ui.screens.test

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.data.model.SubmitTestResponse
import ru.ralbevel.student.ui.components.PrimaryButton
import ru.ralbevel.student.ui.components.ProgressRing
import ru.ralbevel.student.ui.components.SecondaryButton
import ru.ralbevel.student.ui.theme.vectorGreen
import ru.ralbevel.student.ui.theme.vectorGreenSoft
import ru.ralbevel.student.ui.theme.vectorInk
import ru.ralbevel.student.ui.theme.vectorMuted
import ru.ralbevel.student.ui.theme.vectorRed
import ru.ralbevel.student.ui.theme.vectorRedSoft

@Composable
private fun ResultContent(
    result: SubmitTestResponse,
    isMarathon: Boolean,
    isExam: Boolean,
    onAnswerClick: (Int) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // Integer division truncates, so 17 of 19 gives 1700 / 19 = 89, not 89.47. A zero total shows
    // 0% instead of dividing by zero.
    val pct = if (result.total > 0) result.correct_count * 100 / result.total else 0
    // Null results is treated as an empty list, which hides the whole review heading and list
    // below.
    val answers = result.results ?: emptyList()
    // A marathon never counts as failed, so it always gets the green ring, banner and check icon
    // even when passed is false. Exams and tests go red whenever passed is false.
    val hasFailed = !result.passed && !isMarathon
    val color = if (hasFailed) vectorRed else vectorGreen

    // The body column takes weight 1 of this full-height column, so it scrolls within the leftover
    // space while the button column stays pinned at the bottom.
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
                sizeDp = 132.dp,
                strokeDp = 11.dp,
                progressColor = color,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "$pct%",
                        color = vectorInk,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        "${result.correct_count} из ${result.total}",
                        color = vectorMuted,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text =
                    if (isMarathon) {
                        "Марафон завершён"
                    } else if (isExam) {
                        // The marathon branch comes first and ignores passed. Only exams and tests
                        // depend on it.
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
                        // The thresholds named here and below are wording only. Pass or fail is
                        // always taken from result.passed, never worked out on this screen.
                        if (result.passed) "Экзамен сдан: допущено не более двух ошибок." else "Экзамен не сдан: допущено более двух ошибок."
                    } else {
                        if (result.passed) "Отличная работа — порог 90% преодолён." else "Нужно не менее 90% правильных. Разберите ошибки и попробуйте снова."
                    },
                style = MaterialTheme.typography.bodySmall,
                color = vectorMuted,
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
                        .background(if (hasFailed) vectorRedSoft else vectorGreenSoft)
                        .padding(13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // There is no content description because the text next to it carries the meaning.
                Icon(
                    imageVector = if (hasFailed) Icons.Rounded.ErrorOutline else Icons.Rounded.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = color,
                )
                Spacer(Modifier.width(9.dp))
                // The error count is total minus correct, for example 19 − 17 = 2. The "of total"
                // suffix is shown only when the result counts as failed.
                Text(
                    text =
                        if (hasFailed) {
                            "Ошибок: ${result.total - result.correct_count} из ${result.total}"
                        } else {
                            "Ошибок: ${result.total - result.correct_count}"
                        },
                    style = MaterialTheme.typography.titleMedium,
                    color = vectorInk,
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
                        color = vectorInk,
                    )
                    // The weighted spacer pushes the answer count to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        answers.size.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = vectorMuted,
                    )
                }
                Spacer(Modifier.height(9.dp))

                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The index is zero-based. The same i goes to AnswerRow as num and to
                    // onAnswerClick, so the callback must accept 0 for the first answer.
                    answers.forEachIndexed { i, ans ->
                        AnswerRow(
                            num = i,
                            ans = ans,
                            onClick = { onAnswerClick(i) },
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
                SecondaryButton(
                    text = "Ещё раз",
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                )
                // The weights 1 and 1.3 split the row width into about 43% for "Ещё раз" and 57%
                // for this slot, before the 9 dp gap.
                Box(modifier = Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) {
                    PrimaryButton(text = "Закрыть", onClick = onClose)
                }
            }
        }
    }
}
