/*
 * Shows the student's test history from a ResultsViewModel, in two screen variants that read the
 * same loading, error and results state. Each variant picks its content with the same order of
 * checks: loading, then error, then an empty list, then the list itself. The AppContainer variant
 * draws a Material top bar with back and refresh buttons over plain cards. The repository variant
 * draws a custom header, reloads on every resume, and adds a summary card above the cards.
 * ResultsList computes whole-number percentages for that summary, and ResultCard renders one
 * result, tinted by whether it passed, and forwards its id on tap.
 */
package ru.ralbevel.student.ui.screens.results

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.AppContainer
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.TestResultSummary
import ru.ralbevel.student.ui.components.AppBackground
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NavIcon
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft
import ru.ralbevel.student.util.formatDateTime
import ru.ralbevel.student.util.testTypeLabel

/**
 * Variant driven by the app container: a transparent TopAppBar over the dark ink background, with
 * back navigation and a manual refresh. It has no summary card and does not reload on resume, so
 * data changes appear only after the refresh button or the error retry is used.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsScreen(
    app: AppContainer,
    onOpenResult: (id: Int) -> Unit,
    onBack: () -> Unit,
) {
    // viewModel returns the instance already held by the current owner, so the factory and
    // app.repository are used only on first creation; the refresh button reuses that instance.
    val vm: ResultsViewModel = viewModel(factory = ResultsViewModel.factory(app.repository))

    Scaffold(
        containerColor = VectorInk,
        topBar = {
            TopAppBar(
                title = { Text("Мои результаты", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { NavIcon(Icons.AutoMirrored.Rounded.ArrowBack, onBack) },
                actions = {
                    IconButton(onClick = { vm.load() }) {
                        Icon(Icons.Rounded.Refresh, "Обновить", tint = Color.White.copy(alpha = 0.7f))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { inner ->
        AppBackground(modifier = Modifier.padding(inner)) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Loading is checked first, so every reload replaces the list with the spinner.
                // Error is checked before emptiness, so a failed reload shows the error even
                // though vm.results still holds the previous list.
                when {
                    vm.loading -> LoadingBox()
                    vm.error != null -> ErrorBox(vm.error!!, vm::load)
                    vm.results.isEmpty() -> EmptyBox(title = "Результатов пока нет")
                    else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A single header item is placed ahead of the cards so the heading scrolls
                        // together with them instead of staying pinned.
                        item {
                            Text("История прохождений", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Spacer(Modifier.height(4.dp))
                            Text("Открой любой результат, чтобы посмотреть разбор ответов", color = VectorMuted, fontSize = 13.sp)
                            Spacer(Modifier.height(6.dp))
                        }
                        // The summary's own id is passed to onOpenResult, not its position in the
                        // list, so the detail screen receives the session to load.
                        items(vm.results) { r -> ResultCard(r, onClick = { onOpenResult(r.id) }) }
                    }
                }
            }
        }
    }
}

/**
 * Variant that takes the repository directly and has no back action. It uses the custom DarkHeader
 * and the summary list instead of a Material top bar.
 */
@Composable
fun ResultsScreen(repo: StudentRepository, onOpenResult: (Int) -> Unit) {
    val vm: ResultsViewModel = viewModel(factory = ResultsViewModel.factory(repo))

    // The observer is brought up to the current lifecycle state when it is added. So this also
    // fires when the screen first appears while resumed, right after the load started by the view
    // model's init. After that it refetches each time the user returns to the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        DarkHeader(
            title = "Результаты",
            subtitle = "История тестов и экзаменов",
            showLogo = true,
            trailing = {
                IconButton(onClick = vm::load) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "Обновить", tint = Color.White)
                }
            },
        )

        when {
            vm.loading -> LoadingBox(text = "Загружаем результаты…")
            // The preceding check already ensures error is non-null. The empty-string fallback
            // only satisfies the type without using !!.
            vm.error != null -> ErrorBox(vm.error ?: "", onRetry = vm::load)
            vm.results.isEmpty() -> EmptyBox(
                icon = Icons.Rounded.BarChart,
                title = "Пока нет результатов",
                subtitle = "Пройдите первый тест по ПДД — здесь появится ваша статистика.",
            )
            else -> Box(Modifier.weight(1f).fillMaxWidth()) {
                ResultsList(vm.results, onOpenResult = onOpenResult)
            }
        }
    }
}

@Composable
private fun ResultsList(list: List<TestResultSummary>, onOpenResult: (Int) -> Unit) {
    // Integer division truncates toward zero. For example, 7 correct out of 9 gives 700 / 9 = 77.
    // A summary with zero questions counts as 0% instead of dividing by zero.
    val percents = list.map { r ->
        if (r.total_questions > 0) (r.correct_count * 100) / r.total_questions else 0
    }
    // The average is taken over the already truncated percentages and is truncated again. For
    // example, 77 and 50 give 127 / 2 = 63. The empty check avoids dividing by zero, although the
    // shown caller only passes a non-empty list.
    val avg = if (percents.isEmpty()) 0 else percents.sum() / percents.size
    // passed is compared with true, so both false and null count as not passed in the "Сдано"
    // total.
    val passed = list.count { it.passed == true }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The summary card is the first lazy item, so it scrolls away with the list rather than
        // staying fixed above it.
        item {
            RoundedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .background(
                            Brush.horizontalGradient(listOf(Color(0xFF0F172A), Color(0xFF064E3B))),
                        )
                        .padding(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Средний результат", color = Color.White.copy(alpha = 0.78f), fontSize = 10.sp)
                            Spacer(Modifier.height(3.dp))
                            Text("$avg%", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                        Column {
                            Text("Сдано: $passed из ${list.size}", color = Color.White, fontSize = 11.sp)
                            Spacer(Modifier.height(6.dp))
                            Box(
                                Modifier
                                    .width(128.dp)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(Color.White.copy(alpha = 0.25f)),
                            ) {
                                // The inner bar fills a fraction of the 128 dp track equal to avg
                                // / 100, clamped to 0..1 so an out-of-range average cannot under-
                                // or overflow the track. With avg = 63, the bar is about 80.6 dp
                                // wide.
                                Box(
                                    Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth((avg / 100f).coerceIn(0f, 1f))
                                        .clip(RoundedCornerShape(50))
                                        .background(VectorGreen),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Cards are keyed by index, so each position renders list[index] on every recomposition.
        items(list.size) { index ->
            val r = list[index]
            ResultCard(r, onClick = { onOpenResult(r.id) })
        }
    }
}

@Composable
private fun ResultCard(item: TestResultSummary, onClick: () -> Unit) {
    // This uses the same truncating formula as ResultsList, so the circle shows the same number
    // that fed the average. For example, 18 of 20 gives 90%, and zero questions give 0%.
    val pct = if (item.total_questions > 0) (item.correct_count * 100) / item.total_questions else 0
    // A null passed value is drawn with the red "Не сдано" styling, the same as an explicit false.
    val passed = item.passed == true
    val tint = if (passed) VectorGreen else VectorRed
    val bg = if (passed) VectorGreenSoft else VectorRedSoft
    // The topic title is used unless it is null or blank. In that case the label comes from
    // testTypeLabel applied to test_type.
    val title = item.topic_title?.takeIf { it.isNotBlank() } ?: testTypeLabel(item.test_type)

    RoundedCard {
        // The clickable modifier is applied before the padding, so the whole padded row, badge and
        // chevron included, responds to the tap.
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 13.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(bg),
                contentAlignment = Alignment.Center,
            ) {
                Text("$pct%", color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = VectorInk,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(2.dp))
                // Raw counts are shown next to the formatted finish time. Overflow is cut with an
                // ellipsis on one line, so a long date cannot push the badge off the row.
                Text(
                    "${item.correct_count} из ${item.total_questions} · ${formatDateTime(item.finished_at)}",
                    color = VectorMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(6.dp))
            // The status badge reuses the tint and soft background chosen above, so its colors
            // always match the percentage circle.
            Text(
                if (passed) "Сдано" else "Не сдано",
                fontSize = 9.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = tint,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(bg)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // The chevron is decorative, so its content description is null and accessibility
            // services skip it. The tap itself is handled by the row's clickable.
            Icon(
                Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = VectorMuted,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
