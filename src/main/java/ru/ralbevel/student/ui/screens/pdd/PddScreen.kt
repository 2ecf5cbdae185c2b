/*
 * The ПДД tab works in two levels on one PddViewModel. With no category selected it lists
 * categories. After selectCategory it shows that category's topics behind a search field and two
 * test-mode cards. The header adapts to the level: it shows the logo and a refresh that reloads
 * everything on the first level, and the category name, topic count, a refresh of topics only and,
 * when there is more than one category, a back arrow on the second. Taps leave the screen through
 * onOpenTopic and onStartTest, and the category label goes along as the topic's context.
 */
package ru.ralbevel.student.ui.screens.pdd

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.PddCategory
import ru.ralbevel.student.data.model.PddTopic
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.IconBadge
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft
import ru.ralbevel.student.util.pluralRu

/**
 * The ПДД tab: the categories, then a category's topics with search and the training and marathon
 * cards. onStartTest takes (mode, categoryId, questionCount, title).
 */
@Composable
fun PddScreen(
    repo: StudentRepository,
    onOpenTopic: (Int, String) -> Unit,
    onStartTest: (mode: String, categoryId: Int?, questionCount: Int?, title: String) -> Unit,
) {
    // viewModel() keeps one PddViewModel per owner across recompositions; the factory is used only
    // when none exists.
    val vm: PddViewModel = viewModel(factory = PddViewModel.factory(repo))
    // Read once per composition, so the header and the branches below all act on the same category
    // value.
    val category = vm.selectedCategory

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        // The subtitle counts every topic of the category, not only those matching the search.
        // pluralRu picks one of the three given forms for the number.
        DarkHeader(
            title = category?.label ?: "Теория ПДД",
            subtitle = if (category == null) "Выберите раздел" else "${vm.topics.size} ${pluralRu(vm.topics.size, "тема", "темы", "тем")}",
            // A single category is the whole list, so there is nothing to go back to.
            onBack = if (category != null && vm.categories.size > 1) vm::backToCategories else null,
            showLogo = category == null,
            trailing = {
                IconButton(onClick = { if (category != null) vm.refreshTopics() else vm.load() }) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "Обновить", tint = Color.White)
                }
            },
        )
        // Branch order sets priority. Loading and error override both levels, and the retry in
        // ErrorBox always calls load, even inside a category. topicsLoading is checked only after
        // a category has been chosen.
        when {
            vm.loading -> LoadingBox(text = "Загружаем ПДД…")
            vm.error != null -> ErrorBox(vm.error ?: "", onRetry = vm::load)
            // With no category selected, an empty list shows an empty state and not a blank
            // screen.
            category == null -> if (vm.categories.isEmpty()) {
                EmptyBox(icon = Icons.Rounded.MenuBook, title = "Разделы пока не добавлены")
            } else {
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Tapping a row hands the whole category to the ViewModel, which switches the
                    // screen to the topic level.
                    items(vm.categories) { CategoryRow(it) { vm.selectCategory(it) } }
                }
            }
            vm.topicsLoading -> LoadingBox(text = "Загружаем темы…")
            else -> TopicList(vm, category, onOpenTopic, onStartTest)
        }
    }
}

@Composable
private fun TopicList(
    vm: PddViewModel,
    category: PddCategory,
    onOpenTopic: (Int, String) -> Unit,
    onStartTest: (mode: String, categoryId: Int?, questionCount: Int?, title: String) -> Unit,
) {
    // Keyed on the category, so the field starts from the ViewModel's cleared query after a switch.
    val localQuery = remember(category) { mutableStateOf(vm.query) }
    // The blank check uses the raw query, while matching uses the trimmed one, ignoring case. A
    // query of " знак " matches any title containing "знак". A topic with a null title counts as
    // empty, so it shows only when the query is blank.
    val visible = vm.topics.filter { vm.query.isBlank() || it.title.orEmpty().contains(vm.query.trim(), ignoreCase = true) }
    // localQuery holds the text as typed, and every edit is also written to vm.query, which drives
    // the filter above.
    val searchField = TopicListSearchField(localQuery) { vm.query = it }
    val trainingItem = TopicListTrainingItem(onStartTest, category)
    val marathonItem = TopicListMarathonItem(onStartTest)
    // The topic item gets both the filtered and the full list. A tap opens the topic by id
    // together with the category's label, or an empty string when the label is null.
    val topicItem = TopicListTopicItem(visible, vm.topics) { onOpenTopic(it.id, category.label.orEmpty()) }
    // The empty state reads the typed text from localQuery, not vm.query.
    val emptyState = TopicListEmptyState(localQuery)

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The search field and both test-mode cards always come before the topics, so they stay on
        // screen even when nothing matches the search.
        item { with(searchField) { invoke() } }
        item { with(trainingItem) { invoke() } }
        item { with(marathonItem) { invoke() } }
        // When the filter leaves no topics, one empty-state item replaces the whole topic list.
        if (visible.isEmpty()) {
            item { with(emptyState) { invoke() } }
        } else {
            // Items are addressed by their index in the filtered list.
            items(visible.size) { i -> with(topicItem) { invoke(i) } }
        }
    }
}

@Composable
private fun CategoryRow(category: PddCategory, onClick: () -> Unit) {
    RoundedCard {
        Row(Modifier.clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.MenuBook, VectorRed, VectorRedSoft, 42.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                category.label.orEmpty(),
                color = VectorInk,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The chevron is decorative and has no content description.
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), VectorMuted)
        }
    }
}

/** A card that starts a test mode: icon, title and subtitle, tappable as a whole. */
@Composable
internal fun TestModeCard(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable sits before padding, so the whole card is the tap target.
    RoundedCard {
        Row(Modifier.clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Color.White, VectorRed, 42.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = VectorInk, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = VectorMuted, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), VectorMuted)
        }
    }
}

/** One topic: its number in the category (a check once read), title and best score. */
@Composable
internal fun TopicRow(number: Int, topic: PddTopic, onClick: () -> Unit) {
    RoundedCard {
        Row(Modifier.clickable(onClick = onClick).padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            // A read topic shows a green check on a soft green tile in place of its number, so
            // read topics lose their visible number.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(if (topic.is_read) VectorGreenSoft else VectorBg),
                contentAlignment = Alignment.Center,
            ) {
                if (topic.is_read) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(17.dp), VectorGreen)
                } else {
                    Text(number.toString(), color = VectorInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Titles are capped at two lines and end with an ellipsis, so long titles do not
                // stretch the row.
                Text(
                    topic.title.orEmpty(),
                    color = VectorInk,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The best score is appended only when it is above 0. For 12 questions and a best
                // of 80 the line reads "12" with the form pluralRu picks, then " · лучший 80%".
                Text(
                    "${topic.question_count} ${pluralRu(topic.question_count, "вопрос", "вопроса", "вопросов")}" +
                        if (topic.best_score_percent > 0) " · лучший ${topic.best_score_percent}%" else "",
                    color = VectorMuted,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The trailing chevron marks the row as opening the topic.
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), VectorMuted)
        }
    }
}
