/*
 * Renders one theory topic loaded by TopicViewModel. The screen has a header showing the topic's
 * place among its siblings, a reading-progress bar, a scrollable card of parsed content blocks,
 * previous/next navigation, and a bottom bar that starts the topic's test. A single scroll state
 * drives both the progress bar and marking the topic read, which happens at 80% scrolled or after
 * 1.5 s when the content doesn't scroll at all. Opening another topic and starting a test are not
 * done here; they are handed to the caller through onOpenTopic and onStartTest. The private
 * MetaChip, NavChip and TheoryBlockView composables only draw what they are given, and all loaded
 * state comes from the model.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.absoluteUrl
import ru.ralbevel.student.ui.LocalBaseUrl
import ru.ralbevel.student.ui.LocalTenantCity
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.NetworkImage
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorBlueSoft
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.util.TheoryBlock
import ru.ralbevel.student.util.parseTheory
import ru.ralbevel.student.util.readingMinutes

@Composable
fun PddTopicScreen(
    repo: StudentRepository,
    topicId: Int,
    fallbackCategory: String,
    onBack: () -> Unit,
    onStartTest: (topicId: Int, title: String) -> Unit,
    onOpenTopic: (topicId: Int, fallbackCategory: String) -> Unit,
) {
    // The model is built through a factory that receives the repository and topic id, so loading,
    // error, topic, siblings and read state below all come from this one instance.
    val model: TopicViewModel = viewModel(factory = TopicViewModel.factory(repo, topicId))
    val topic = model.topic
    val scrollState = rememberScrollState()
    val baseUrl = LocalBaseUrl.current
    val tenantCity = LocalTenantCity.current
    val configuration = LocalConfiguration.current

    // Отмечаем тему прочитанной, когда прокрутили не меньше 80% текста.
    val progress by remember {
        // Scroll fraction of the content. For example, with maxValue 1000 and value 850 it is
        // 0.85. When maxValue is 0 (nothing to scroll, or not laid out yet), it returns 0 instead
        // of dividing by zero. derivedStateOf makes readers recompose only when the fraction
        // actually changes, not on every scroll pixel.
        derivedStateOf { if (scrollState.maxValue > 0) (scrollState.value.toFloat() / scrollState.maxValue).coerceIn(0f, 1f) else 0f }
    }
    // The effect is keyed on progress, so it restarts on each change. markRead is therefore called
    // again on every further change while progress stays at or above 0.8, not just once.
    LaunchedEffect(progress) { if (progress >= 0.8f) model.markRead() }
    // Короткая тема, влезающая целиком без скролла: отмечаем прочитанной через 1,5 с.
    LaunchedEffect(topicId, topic?.content) {
        // Changing topicId or content within the 1.5 s cancels this wait and starts a new one, so
        // a topic shown only briefly is not marked.
        delay(1500)
        // maxValue is read after the delay, when layout has had time to measure the content. A
        // value of 0 means the whole text fits on screen, so the scroll rule above could never
        // fire.
        if (scrollState.maxValue == 0 && topic != null) model.markRead()
    }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        DarkHeader(
            eyebrow = topic?.category_label ?: fallbackCategory.ifBlank { "ПДД" },
            title = topic?.let { current ->
                // позиция в разделе — "Тема N из M"
                val position = model.siblings.indexOfFirst { it.id == current.id }
                // Siblings are zero-based, so for example index 2 of 12 siblings gives "Тема 3 из
                // 12". If the topic isn't in the list, the header gets no title.
                if (position >= 0) "Тема ${position + 1} из ${model.siblings.size}" else null
            },
            onBack = onBack,
        )

        // The branch order sets priority: loading hides everything else, then an error, then the
        // topic. If none of them holds, only the header is drawn.
        when {
            model.loading -> LoadingBox(text = "Открываем тему…")
            // The null check above can't smart-cast a property read, so the elvis operator
            // supplies a non-null message. Retry simply calls load on the same model.
            model.error != null -> ErrorBox(model.error ?: "", onRetry = model::load)
            topic != null -> {
                // полоса прогресса чтения
                Box(Modifier.fillMaxWidth().height(3.dp)) {
                    // The lambda form reads the derived progress at draw time, so the bar follows
                    // scrolling without a separate state.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxSize(),
                        color = VectorRed,
                        trackColor = VectorLine,
                    )
                }

                // weight(1f) gives this scrolling column all the height left between the progress
                // bar and the bottom panel, which keeps the panel pinned to the bottom. The scroll
                // state attached here is the same one progress is derived from.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(horizontal = 14.dp)
                        .padding(top = 14.dp, bottom = 18.dp),
                ) {
                    // Разбор контента в блоки — только при смене контента, не на каждую рекомпозицию.
                    val blocks = remember(topic.content) { parseTheory(topic.content ?: "") }
                    // позиция в разделе — нумерация для бейджа "ТЕМА NN"
                    val position = model.siblings.indexOfFirst { it.id == topic.id }
                    // Reading time is computed from the raw character count of the content, with
                    // null content counted as empty.
                    val minutes = readingMinutes((topic.content ?: "").length)

                    // карточка темы: бейдж, заголовок, счётчики и блоки контента
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFFFDFCF9))
                            .padding(horizontal = 19.dp, vertical = 20.dp),
                    ) {
                        // бейдж ТЕМА NN · мин + "прочитано"
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                buildString {
                                    // padStart pads the number to two digits, so index 4 shows
                                    // "ТЕМА 05 · " and index 11 shows "ТЕМА 12 · ". When the topic
                                    // isn't found among siblings, the prefix is left out and only
                                    // the minutes remain.
                                    if (position >= 0) append("ТЕМА ${(position + 1).toString().padStart(2, '0')} · ")
                                    append("$minutes МИН")
                                },
                                style = MaterialTheme.typography.labelSmall,
                                color = VectorMuted,
                                letterSpacing = 1.3.sp,
                            )
                            // The weighted spacer pushes the read badge to the right edge of the
                            // row.
                            Spacer(Modifier.weight(1f))
                            // The badge appears as soon as the model reports the topic read,
                            // including right after the scroll or timer rules above call markRead.
                            if (model.isRead) {
                                Row(
                                    Modifier
                                        .clip(RoundedCornerShape(50))
                                        .background(VectorGreenSoft)
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(11.dp), tint = VectorGreen)
                                    Spacer(Modifier.width(3.dp))
                                    Text("прочитано", fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, color = VectorGreen)
                                }
                            }
                        }

                        Spacer(Modifier.height(8.dp))
                        // заголовок темы
                        Text(
                            topic.title ?: "",
                            style = MaterialTheme.typography.headlineMedium,
                            color = VectorInk,
                            fontSize = 25.sp,
                            lineHeight = 30.sp,
                        )

                        // число вопросов и порог прохождения
                        if (topic.question_count > 0) {
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                MetaChip("${topic.question_count} вопросов")
                                MetaChip("порог 90%", textColor = VectorBlue, background = VectorBlueSoft)
                            }
                        }

                        Spacer(Modifier.height(18.dp))

                        // блоки контента
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // baseUrl is passed down so that image blocks with relative sources
                            // can be turned into full addresses.
                            blocks.forEach { TheoryBlockView(it, baseUrl) }
                        }
                    }

                    // соседние темы
                    Spacer(Modifier.height(14.dp))
                    // A topic missing from siblings gives -1. In that case prev is getOrNull(-2),
                    // which is null, and next is getOrNull(0), the first sibling. getOrNull also
                    // returns null past either end, which disables the matching chip.
                    val currentPosition = model.siblings.indexOfFirst { it.id == topic.id }
                    val prev = model.siblings.getOrNull(currentPosition - 1)
                    val next = model.siblings.getOrNull(currentPosition + 1)
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        NavChip(
                            label = "Предыдущая",
                            isPrevious = true,
                            enabled = prev != null,
                            onClick = { prev?.let { onOpenTopic(it.id, topic.category_label ?: fallbackCategory) } },
                            modifier = Modifier.weight(1f),
                        )
                        NavChip(
                            label = "Следующая",
                            isPrevious = false,
                            enabled = next != null,
                            onClick = { next?.let { onOpenTopic(it.id, topic.category_label ?: fallbackCategory) } },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                }

                // нижняя панель: навигация по соседним темам и главный CTA "Закрепить тестом"
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bottom panel repeats the same sibling lookup, so its arrows always agree
                    // with the chips above.
                    val position = model.siblings.indexOfFirst { it.id == topic.id }
                    val prev = model.siblings.getOrNull(position - 1)
                    val next = model.siblings.getOrNull(position + 1)

                    // The arrow is both disabled and tinted with the line colour when there is no
                    // neighbour, so it looks inactive and ignores taps.
                    IconButton(onClick = { prev?.let { onOpenTopic(it.id, topic.category_label ?: fallbackCategory) } }, enabled = prev != null) {
                        Icon(Icons.Rounded.ChevronLeft, contentDescription = "Предыдущая тема", tint = if (prev != null) VectorInk else VectorLine)
                    }
                    IconButton(onClick = { next?.let { onOpenTopic(it.id, topic.category_label ?: fallbackCategory) } }, enabled = next != null) {
                        Icon(Icons.Rounded.ChevronRight, contentDescription = "Следующая тема", tint = if (next != null) VectorInk else VectorLine)
                    }

                    Spacer(Modifier.width(4.dp))
                    // A topic with zero questions still gets the test button only when the tenant
                    // city is exactly "Курган" and the content is not blank. Otherwise the
                    // placeholder text takes its place.
                    val hasQuestions = topic.question_count > 0
                    // Без вопросов кнопка теста остаётся только для Кургана, если у темы есть текст.
                    val showTestCta = hasQuestions || (tenantCity == "Курган" && !topic.content.isNullOrBlank())
                    if (showTestCta) {
                        Row(
                            Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(VectorRed)
                                .clickable { onStartTest(topic.id, topic.title ?: "") },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            Icon(Icons.Rounded.Edit, null, Modifier.size(16.dp), tint = Color.White)
                            Spacer(Modifier.width(7.dp))
                            Text(
                                text = if (hasQuestions) "Закрепить тестом · ${topic.question_count}" else "Закрепить тестом",
                                style = MaterialTheme.typography.labelLarge,
                                color = Color.White,
                                fontSize = 13.sp,
                                maxLines = 1,
                            )
                        }
                    } else {
                        // The placeholder takes the same weight as the button, so the arrows keep
                        // their position in the row.
                        Text(
                            "Вопросы добавляются",
                            style = MaterialTheme.typography.bodySmall,
                            color = VectorMuted,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MetaChip(label: String, textColor: Color = VectorInk.copy(alpha = 0.65f), background: Color = Color(0xFFF1F1F3)) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        color = textColor,
    )
}

@Composable
private fun NavChip(label: String, isPrevious: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so the weight set in the parent row sizes
    // the chip. clickable with enabled = false leaves the chip visible but ignores taps.
    Row(
        modifier
            .height(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The arrow goes before the label for the previous chip and after it for the next chip, so
        // each arrow points away from the text toward its direction.
        if (isPrevious) {
            Icon(Icons.Rounded.ChevronLeft, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (enabled) VectorInk else VectorLine)
        }
        // Disabled chips dim both the label and the arrow, so the missing neighbour can be told
        // apart without tapping.
        Text(label, modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelMedium, color = if (enabled) VectorInk else VectorMuted.copy(alpha = 0.5f), fontSize = 12.sp)
        if (!isPrevious) {
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (enabled) VectorInk else VectorLine)
        }
    }
}

@Composable
private fun TheoryBlockView(block: TheoryBlock, baseUrl: String) {
    // Each TheoryBlock subtype has its own layout: a heading with a red dash, a serif paragraph
    // (set one size larger when marked lead), numbered or dashed bullets, a dark "remember" panel
    // with check marks, and an image with an optional caption.
    when (block) {
        is TheoryBlock.Heading -> Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
            // The 10 dp top padding lowers the short red dash so it lines up with the first line
            // of the 26 sp heading text beside it.
            Box(Modifier.padding(top = 10.dp).width(18.dp).height(2.dp).background(VectorRed, RoundedCornerShape(50)))
            Spacer(Modifier.width(9.dp))
            Text(block.text, color = VectorInk, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = androidx.compose.ui.text.font.FontFamily.Serif, lineHeight = 26.sp)
        }
        is TheoryBlock.Paragraph -> Text(
            block.text,
            color = Color(0xFF2C2C30),
            fontSize = if (block.lead) 17.sp else 16.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
            lineHeight = 27.sp,
        )
        is TheoryBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            block.items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Ordered lists number from 1 using the item index, for example "1.", "2.",
                    // "3.". Unordered lists use a dash. The fixed 20 dp width keeps all item texts
                    // starting at the same x.
                    Text(if (block.ordered) "${i + 1}." else "—", Modifier.width(20.dp), color = if (block.ordered) VectorRed else VectorMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(item, color = Color(0xFF35353A), fontSize = 15.5.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Serif, lineHeight = 25.sp)
                }
            }
        }
        is TheoryBlock.Remember -> Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(VectorInk).padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label icon and text share the same half-transparent white, so the heading
                // reads as secondary on the dark panel.
                Icon(Icons.Rounded.Bookmark, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.5f))
                Spacer(Modifier.width(6.dp))
                Text("ЗАПОМНИТЬ", style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.5f), letterSpacing = 1.4.sp)
            }
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                block.items.forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The 3 dp top padding aligns each check with the first line of its item
                        // text rather than the centre of a multi-line item.
                        Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.padding(top = 3.dp).size(15.dp), tint = Color(0xFFFF5A76))
                        Spacer(Modifier.width(8.dp))
                        Text(item, color = Color.White.copy(alpha = 0.88f), fontSize = 14.5.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Serif, lineHeight = 22.sp)
                    }
                }
            }
        }
        is TheoryBlock.Image -> Column {
            // absoluteUrl resolves the block's source against baseUrl. When it gives null, no
            // image is drawn, but a non-blank caption below is still shown.
            val url = absoluteUrl(block.src, baseUrl)
            if (url != null) NetworkImage(url, Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)), contentDescription = block.alt, contentScale = ContentScale.FillWidth)
            // A blank alt text shows no caption and also leaves out the 6 dp gap. The same alt is
            // always passed as the image's content description.
            if (block.alt.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(block.alt.uppercase(), style = MaterialTheme.typography.labelSmall, color = VectorMuted, letterSpacing = 1.sp)
            }
        }
    }
}
