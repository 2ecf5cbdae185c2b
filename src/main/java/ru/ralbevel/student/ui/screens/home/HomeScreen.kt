/*
 * Builds the home dashboard screen for a student, driven by a view model that HomeScreen obtains
 * with the repository it is given. HomeScreen shows a header with a loading box or an error box
 * until the state is Ready, then hands the Dashboard to HomeContent. HomeContent derives display
 * strings from that data and lays out a fixed dark header above a scrolling list of cards. Every
 * navigation target arrives as a callback from HomeScreen's caller and is passed down unchanged to
 * the tiles and cards that fire it. The private helpers below hold no state of their own and only
 * draw what they are passed.
 */
package ru.ralbevel.student.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.Dashboard
import ru.ralbevel.student.data.model.LastResult
import ru.ralbevel.student.data.model.PddProgress
import ru.ralbevel.student.data.model.TestsStat
import ru.ralbevel.student.ui.LocalTenantCity
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.IconBadge
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.ProgressRing
import ru.ralbevel.student.ui.components.VectorLogo
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorInkSoft
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.util.formatDateTime

/**
 * Entry composable that connects the view model to the UI; the nine callbacks are not called here
 * and are only forwarded to HomeContent. Because viewModel() returns the instance already kept by
 * the current ViewModelStoreOwner, the factory built from repo is used only when that instance is
 * first created, and later calls reuse it.
 */
@Composable
fun HomeScreen(
    repo: StudentRepository,
    onOpenPdd: () -> Unit,
    onOpenTopic: (Int, String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenMistakes: () -> Unit,
    onOpenRoute: () -> Unit,
    onOpenChat: () -> Unit,
    onStartExam: () -> Unit,
    onOpenResults: () -> Unit,
) {
    // The factory is needed because HomeViewModel takes the repository as an argument, which a
    // default no-argument factory cannot supply.
    val vm: HomeViewModel = viewModel(factory = HomeViewModel.factory(repo))

    // Reload the dashboard every time the screen is resumed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    Column(modifier = Modifier.fillMaxSize().background(VectorBg)) {
        // Binding the state to a local val lets each branch smart-cast it, so Error can read
        // message and Ready can read data. The Loading and Error branches draw their own
        // DarkHeader because HomeContent, which has its own header, is used only for Ready.
        when (val state = vm.state) {
            is HomeState.Loading -> { DarkHeader(showLogo = true); LoadingBox() }
            is HomeState.Error -> { DarkHeader(showLogo = true); ErrorBox(state.message, onRetry = { vm.load() }) }
            is HomeState.Ready -> HomeContent(
                data = state.data,
                onRetry = { vm.load() },
                onOpenPdd = onOpenPdd,
                onOpenTopic = onOpenTopic,
                onOpenNotifications = onOpenNotifications,
                onOpenMistakes = onOpenMistakes,
                onOpenRoute = onOpenRoute,
                onOpenChat = onOpenChat,
                onStartExam = onStartExam,
                onOpenResults = onOpenResults,
            )
        }
    }
}

/**
 * Turns one Dashboard into the whole visible screen. A fixed header shows greeting, progress ring
 * and stats, and a LazyColumn below it holds the cards. onRetry is accepted but this body never
 * calls it.
 */
@Composable
private fun HomeContent(
    data: Dashboard,
    onRetry: () -> Unit,
    onOpenPdd: () -> Unit,
    onOpenTopic: (Int, String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenMistakes: () -> Unit,
    onOpenRoute: () -> Unit,
    onOpenChat: () -> Unit,
    onStartExam: () -> Unit,
    onOpenResults: () -> Unit,
) {
    val student = data.student
    // A null or blank name falls back to a generic word, so the name and initial below never come
    // from an empty string.
    val rawName = student?.name?.takeIf { it.isNotBlank() } ?: "ученик"
    val parts = rawName.split(" ").filter { it.isNotBlank() }
    // Only the first two words are shown. For "Иванов Пётр Сергеевич" the parts are three words
    // and the greeting becomes "Иванов Пётр". Filtering blanks first means double spaces do not
    // create empty words.
    val name = parts.take(2).joinToString(" ")
    val progress = data.pdd_progress ?: PddProgress()
    val tests = data.tests ?: TestsStat()
    // The initial comes from rawName's first character as written, uppercased, so "пётр" gives
    // "П".
    val initial = rawName.firstOrNull()?.toString()?.uppercase() ?: "У"
    val city = LocalTenantCity.current
    // Joins whichever of city, study category and group are non-blank. For city "Казань", category
    // "B" and a blank group the line is "Казань · B". When all three are blank, the joined string
    // is empty and the fixed fallback line is used instead.
    val meta = listOfNotNull(
        city.takeIf { it.isNotBlank() },
        student?.study_category?.takeIf { it.isNotBlank() },
        student?.group_name?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").ifBlank { "Обучение в автошколе «Вектор»" }

    Column(modifier = Modifier.fillMaxSize()) {
        // The clip comes before the background, so the gradient is cut to the rounded bottom
        // corners. statusBarsPadding comes last, so the dark fill runs under the status bar while
        // the content starts below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 30.dp, bottomEnd = 30.dp))
                .background(Brush.linearGradient(listOf(VectorInk, VectorInkSoft)))
                .statusBarsPadding(),
        ) {
            // Red glow near the top-right corner of the header.
            Canvas(modifier = Modifier.fillMaxWidth().height(330.dp)) {
                // The brush and the circle share one center and radius, so the gradient fades to
                // transparent exactly at the circle's edge. On a 400 px wide canvas the center
                // sits at x 392 and the radius is 300 px, so most of the glow falls outside the
                // right edge and is clipped.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(VectorRed.copy(alpha = 0.32f), Color.Transparent),
                        center = Offset(size.width * 0.98f, size.height * 0.05f),
                        radius = size.width * 0.75f,
                    ),
                    radius = size.width * 0.75f,
                    center = Offset(size.width * 0.98f, size.height * 0.05f),
                )
            }
            // This Column is a later child of the Box, so it is drawn over the canvas glow. The
            // Box takes the height of its tallest child, so the header is at least as tall as the
            // 330 dp canvas.
            Column(modifier = Modifier.padding(horizontal = 18.dp)) {
                Spacer(Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    VectorLogo(onDark = true)
                    // The weighted spacer takes all free width, pushing the bell and the avatar to
                    // the right end of the row.
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.08f))
                            .clickable(onClick = onOpenNotifications),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.NotificationsNone, "Уведомления",
                            tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(20.dp))
                        // The red dot appears only for a positive unread count. The same test adds
                        // the notification banner at the top of the list.
                        if (data.unread_notifications > 0) {
                            Box(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                                .size(8.dp).clip(CircleShape).background(VectorRed))
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(VectorRed),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(initial, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(22.dp))
                Text("Здравствуйте,", style = MaterialTheme.typography.bodyMedium,
                    color = Color.White.copy(alpha = 0.48f))
                // Two lines with an ellipsis bound the header height even when the two name words
                // are long.
                Text(
                    name,
                    style = MaterialTheme.typography.headlineSmall.copy(fontSize = 25.sp),
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(VectorRed))
                    Spacer(Modifier.width(6.dp))
                    Text(meta, style = MaterialTheme.typography.bodySmall,
                        color = Color.White.copy(alpha = 0.45f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The ring receives progress.percent unchanged and prints the same value as
                    // text. The linear bar further down converts it to a fraction instead.
                    ProgressRing(
                        progress = progress.percent,
                        diameter = 86.dp,
                        strokeWidth = 8.dp,
                        color = VectorRed,
                        trackColor = Color.White.copy(alpha = 0.13f),
                    ) {
                        Text("${progress.percent}%", fontSize = 21.sp, fontWeight = FontWeight.Black, color = Color.White)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("ТЕОРИЯ ПДД", style = MaterialTheme.typography.labelSmall,
                            color = Color.White.copy(alpha = 0.4f), letterSpacing = 1.1.sp)
                        Spacer(Modifier.height(3.dp))
                        // Shows completed and total topics straight from PddProgress, with no
                        // check that the first is at most the second.
                        Text("${progress.completed_topics} из ${progress.total_topics} тем",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White)
                        Spacer(Modifier.height(7.dp))
                        Row(
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.09f))
                                .clickable(onClick = onOpenPdd)
                                .padding(horizontal = 11.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Продолжить", style = MaterialTheme.typography.labelMedium,
                                color = Color.White, fontSize = 11.sp)
                            Spacer(Modifier.width(4.dp))
                            Icon(Icons.Rounded.ArrowForward, null, tint = Color.White,
                                modifier = Modifier.size(13.dp))
                        }
                    }
                }
                Spacer(Modifier.height(19.dp))
                // The three stats get equal weights, so each takes a third of the width left after
                // the two 1 dp dividers.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderStat("Тестов", tests.tests_done.toString(), modifier = Modifier.weight(1f))
                    HeaderDivider()
                    HeaderStat("Средний балл", "${tests.avg_score_percent}%", modifier = Modifier.weight(1f))
                    HeaderDivider()
                    HeaderStat("Ошибок", data.mistakes_count.toString(), modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(18.dp))
            }
        }

        // weight(1f) gives the list the height left under the header, so the header stays fixed
        // while only the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner is a separate list item added only when there are unread notifications,
            // so with none every later card moves up.
            if (data.unread_notifications > 0) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFFFEBEE))
                            .clickable(onClick = onOpenNotifications)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.NotificationsNone, null, tint = VectorRed,
                            modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Новые уведомления от автошколы: ${data.unread_notifications}",
                            style = MaterialTheme.typography.bodyMedium, color = VectorInk)
                    }
                }
            }
            // The ПДД card and the progress card both open the ПДД tab through onOpenPdd. The
            // progress card instead opens a topic when one was read last.
            item { PddCard(onOpenPdd) }
            item { PddProgressCard(progress, onOpenTopic, onOpenPdd) }
            item { SectionHeader("Подготовка к экзамену") }
            // Quick actions come in pairs, and each tile is weighted equally so both share one
            // row.
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    QuickAction(
                        icon = Icons.Rounded.Timer,
                        title = "Экзамен",
                        subtitle = "Пробный билет",
                        bg = VectorRed.copy(alpha = 0.1f),
                        fg = VectorRed,
                        onClick = onStartExam,
                        modifier = Modifier.weight(1f),
                    )
                    QuickAction(
                        icon = Icons.Rounded.ErrorOutline,
                        title = "Ошибки",
                        subtitle = "${data.mistakes_count} на разбор",
                        bg = VectorInk.copy(alpha = 0.08f),
                        fg = VectorInk,
                        onClick = onOpenMistakes,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    QuickAction(
                        icon = Icons.Rounded.Map,
                        title = "Маршрут",
                        subtitle = "Экзаменационный маршрут",
                        bg = VectorInk.copy(alpha = 0.08f),
                        fg = VectorInk,
                        onClick = onOpenRoute,
                        modifier = Modifier.weight(1f),
                    )
                    QuickAction(
                        icon = Icons.Rounded.Forum,
                        title = "AI-инструктор",
                        subtitle = "Задать вопрос",
                        bg = VectorRed.copy(alpha = 0.1f),
                        fg = VectorRed,
                        onClick = onOpenChat,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The header and the card are added together, only when a last result exists, so no
            // title is left without its card.
            if (tests.last_result != null) {
                item { SectionHeader("Последний результат") }
                item { LastResultCard(tests.last_result, onOpenResults) }
            }
            // The footer joins the fixed school line with the city, and a blank city is filtered
            // out so no trailing separator is left.
            item {
                Text(
                    listOf("Автошкола «Вектор»", city).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = VectorMuted,
                )
            }
        }
    }
}

/**
 * One cell of the header stats strip, with the value in large bold text above a faint label. The
 * caller supplies the weight through modifier.
 */
@Composable
private fun HeaderStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 10.sp, color = Color.White.copy(alpha = 0.4f))
    }
}

/**
 * A fixed 1 dp by 26 dp faint line placed between stat cells. It takes no weight, so it does not
 * shrink the cells' equal shares.
 */
@Composable
private fun HeaderDivider() {
    Box(modifier = Modifier.width(1.dp).height(26.dp).background(Color.White.copy(alpha = 0.09f)))
}

/**
 * A white tile with an icon badge, a title and a subtitle, where fg and bg set the badge colours.
 * The caller's modifier is applied first, so its weight sizes the tile before the clip and
 * padding.
 */
@Composable
private fun QuickAction(
    icon: ImageVector,
    title: String,
    subtitle: String,
    bg: Color,
    fg: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the ripple inside the rounded corners. The padding comes
    // after clickable, so the whole tile, padding included, responds to taps.
    Column(
        modifier = modifier.clip(RoundedCornerShape(19.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        IconBadge(icon, fg, bg, 38.dp)
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = VectorInk, fontSize = 13.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(1.dp))
        // The subtitle is cut to one line without an ellipsis, so long text such as a large
        // mistake count is simply cut off.
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = VectorMuted, fontSize = 11.sp,
            maxLines = 1)
    }
}

/**
 * The section titles of the list, in the look of the headers in HomeSectionHeaders.
 */
@Composable
private fun SectionHeader(title: String) {
    // The extra top padding adds to the list's 12 dp item spacing and sets the section title a
    // little apart from the cards above it.
    Text(
        title,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
        color = VectorInk,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** Opens the ПДД tab. */
@Composable
private fun PddCard(onOpenPdd: () -> Unit) {
    // The whole row is one tap target. Its content is fixed, and only the callback varies.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp))
            .background(Color.White)
            .clickable(onClick = onOpenPdd)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(Icons.Rounded.MenuBook, VectorRed, VectorRed.copy(alpha = 0.1f), 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Теория ПДД", style = MaterialTheme.typography.titleMedium, color = VectorInk)
            Text("Темы, тренировочный экзамен и марафон", style = MaterialTheme.typography.bodySmall,
                color = VectorMuted, fontSize = 11.sp)
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = VectorMuted, modifier = Modifier.size(18.dp))
    }
}

/**
 * Continues the last topic read, with its category label; with none yet it opens the ПДД tab.
 */
@Composable
private fun PddProgressCard(progress: PddProgress, onOpenTopic: (Int, String) -> Unit, onOpenPdd: () -> Unit) {
    // last is read once per composition, and both the click handler and the texts below use this
    // same value.
    val last = progress.last_topic
    // When a topic exists, the tap passes its id and category label, with a null label sent as an
    // empty string. For a topic with id 12 and no label the call is onOpenTopic(12, ""). Without a
    // topic the tap opens the ПДД tab.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp))
            .background(Color.White)
            .clickable { if (last != null) onOpenTopic(last.id, last.category_label.orEmpty()) else onOpenPdd() }
            .padding(14.dp),
    ) {
        Text(if (last != null) "Продолжить изучение" else "Начните изучение",
            style = MaterialTheme.typography.labelMedium, color = VectorMuted, fontSize = 11.sp)
        Spacer(Modifier.height(3.dp))
        Text(last?.title ?: "Откройте первую тему ПДД", style = MaterialTheme.typography.titleMedium,
            color = VectorInk, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The category line is drawn only when the label is non-blank. An empty label adds no
        // empty row.
        last?.category_label?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = VectorMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))
        // The percent becomes a fraction in the range 0 to 1, so 45 gives 0.45. The clamp turns
        // 130 into 1.0 and any negative value into 0, so the bar never draws out of range.
        LinearProgressIndicator(
            progress = { (progress.percent / 100f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
            color = VectorRed,
            trackColor = VectorBg,
        )
        Spacer(Modifier.height(6.dp))
        Text("Прочитано ${progress.completed_topics} из ${progress.total_topics} тем",
            style = MaterialTheme.typography.bodySmall, color = VectorMuted, fontSize = 11.sp)
    }
}

/** The last test's score; a tap opens the results. */
@Composable
private fun LastResultCard(lastResult: LastResult, onOpenResults: () -> Unit) {
    // Integer arithmetic truncates, so 17 of 20 gives 85 and 2 of 3 gives 66. A total of zero or
    // less gives 0 instead of dividing by zero.
    val percent = if (lastResult.total_questions > 0) lastResult.correct_count * 100 / lastResult.total_questions else 0
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(19.dp))
            .background(Color.White)
            .clickable(onClick = onOpenResults)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(VectorRed.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("$percent%", color = VectorRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("${lastResult.correct_count} из ${lastResult.total_questions} правильно",
                style = MaterialTheme.typography.titleMedium, color = VectorInk)
            // The finish time is shown only after formatDateTime has turned it into display text.
            Text(formatDateTime(lastResult.finished_at), style = MaterialTheme.typography.bodySmall,
                color = VectorMuted, fontSize = 11.sp)
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = VectorMuted, modifier = Modifier.size(18.dp))
    }
}
