/*
 * Shows the outcome of one finished test session: a summary banner with a percentage ring and pass
 * status, then one card per answered question. ResultDetailScreen gets a ResultDetailViewModel
 * built for the repository and session id. It picks a loading, error, not-found or content state
 * from the view model's loading, error and detail fields. ResultDetailContent derives the
 * percentage and pass flag from the session summary. AnswerCard turns option indexes into texts
 * and makes each image URL absolute against the base URL read from LocalBaseUrl.
 */
package ru.ralbevel.student.ui.screens.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.data.model.TestAnswerResult
import ru.ralbevel.student.data.model.TestResultSummary
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.components.ProgressRing
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorBlueSoft
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorInkSoft
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.util.formatDateTime
import ru.ralbevel.student.util.testTypeLabel

@Composable
fun ResultDetailScreen(repo: StudentRepository, sessionId: Int, onBack: () -> Unit) {
    // viewModel() returns the instance already stored for the current owner when there is one, so
    // the factory with repo and sessionId only runs when none is stored.
    val viewModel: ResultDetailViewModel = viewModel(factory = ResultDetailViewModel.factory(repo, sessionId))
    val baseUrl = LocalBaseUrl.current
    // Null both before detail has loaded and when detail carries no session; the when below treats
    // the second case as not found.
    val session = viewModel.detail?.session
    Column(Modifier.fillMaxSize().background(VectorBg)) {
        // The subtitle falls back from the topic title to a label for the test type, and stays
        // null while there is no session.
        DarkHeader(title = "Результат", subtitle = session?.topic_title ?: session?.let { testTypeLabel(it.test_type) }, onBack = onBack)
        // Branches are tested top to bottom: loading wins over an error, and an error wins over a
        // missing session.
        when {
            viewModel.loading -> LoadingBox(text = "Загружаем разбор…")
            // error is a property of another object, so Kotlin cannot smart-cast it after the null
            // check; the ?: only gives the call a non-null String.
            viewModel.error != null -> ErrorBox(viewModel.error ?: "", onRetry = viewModel::load)
            // The else branch is reached only with a non-null session, taken from detail, which is
            // what the !! on detail relies on; null answers become an empty list.
            session == null -> ErrorBox("Результат не найден", onRetry = viewModel::load)
            else -> ResultDetailContent(session, viewModel.detail!!.answers ?: emptyList(), baseUrl)
        }
    }
}

@Composable
private fun ResultDetailContent(session: TestResultSummary, answers: List<TestAnswerResult>, baseUrl: String) {
    // Integer division truncates, so 7 correct of 9 gives 700 / 9 = 77; zero questions yields 0
    // instead of dividing by zero.
    val percentage = if (session.total_questions > 0) (session.correct_count * 100 / session.total_questions) else 0
    // passed is compared with true, so a null value counts as not passed.
    val passed = session.passed == true
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 24.dp)) {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                .background(Brush.linearGradient(listOf(VectorInk, VectorInkSoft)))
                .padding(20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The ring colour follows passed rather than percentage, so the ring and the
                // heading text below always agree on green or red.
                ProgressRing(
                    progress = percentage,
                    diameter = 96.dp,
                    strokeWidth = 9.dp,
                    color = if (passed) Color(0xFF34D399) else Color(0xFFFF5A76),
                    trackColor = Color.White.copy(alpha = 0.12f)
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$percentage%", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Black)
                        // The raw counts sit under the rounded percentage, e.g. 77% over 7/9.
                        Text("${session.correct_count}/${session.total_questions}", color = Color.White.copy(alpha = 0.5f), fontSize = 9.5.sp)
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (passed) "Тест сдан" else "Тест не сдан",
                        color = if (passed) Color(0xFF6EE7A8) else Color(0xFFFF8FA3),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(Modifier.height(4.dp))
                    // Uses the same topic-or-type fallback as the header subtitle.
                    Text(
                        session.topic_title ?: testTypeLabel(session.test_type),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(formatDateTime(session.finished_at), color = Color.White.copy(alpha = 0.35f), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ответы", color = VectorInk, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            // The number shown is the length of the answers list, including unanswered questions.
            Text(answers.size.toString(), color = VectorMuted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(9.dp))
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // The zero-based index is passed for numbering; AnswerCard displays it from 1.
            answers.forEachIndexed { index, answer -> AnswerCard(index, answer, baseUrl) }
        }
    }
}

@Composable
private fun AnswerCard(index: Int, answer: TestAnswerResult, baseUrl: String) {
    val options = answer.options ?: emptyList()
    // getOrNull makes an out-of-range correct_index or missing options yield an empty string
    // instead of throwing; e.g. correct_index 5 with four options gives "".
    val correctText = options.getOrNull(answer.correct_index) ?: ""
    // Null when nothing was selected; a selected index also goes through getOrNull.
    val selectedText = answer.selected_index?.let { options.getOrNull(it) }
    // absoluteUrl combines the answer's image path with baseUrl; the image block below is drawn
    // only when it returns non-null.
    val imageUrl = absoluteUrl(answer.image_url, baseUrl)
    RoundedCard {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.size(24.dp).clip(CircleShape)
                        .background(if (answer.is_correct) VectorGreen else VectorRed),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (answer.is_correct) Icons.Rounded.Check else Icons.Rounded.Close,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(14.dp)
                    )
                }
                Spacer(Modifier.width(9.dp))
                Text(
                    "${index + 1}. ${answer.text ?: ""}",
                    color = VectorInk,
                    style = MaterialTheme.typography.titleMedium,
                    fontSize = 13.5.sp,
                    lineHeight = 19.sp
                )
            }
            // heightIn caps the image at 190 dp, and ContentScale.Fit keeps the whole picture
            // visible inside that box.
            if (imageUrl != null) {
                Spacer(Modifier.height(9.dp))
                NetworkImage(
                    url = imageUrl,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 190.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            Spacer(Modifier.height(9.dp))
            // The wording depends on whether an option was selected, while the colour depends only
            // on is_correct.
            Text(
                text = if (answer.selected_index == null) "Без ответа" else "Ваш ответ: $selectedText",
                color = if (answer.is_correct) VectorGreen else VectorRed,
                style = MaterialTheme.typography.bodySmall,
                fontSize = 12.sp
            )
            // The correct option is spelled out only for wrong or unanswered questions.
            if (!answer.is_correct) {
                Text("Правильный ответ: $correctText", color = VectorGreen, style = MaterialTheme.typography.bodySmall, fontSize = 12.sp)
            }
            // Blank or null explanations produce no hint block and no extra spacing.
            if (!answer.explanation.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                        .background(VectorBlueSoft).padding(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(Icons.Rounded.Lightbulb, null, tint = VectorBlue, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(7.dp))
                    // As with error above, the property is not smart-cast after the check, so ?:
                    // supplies a String.
                    Text(answer.explanation ?: "", color = Color(0xFF27364D), style = MaterialTheme.typography.bodySmall, fontSize = 11.5.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}
