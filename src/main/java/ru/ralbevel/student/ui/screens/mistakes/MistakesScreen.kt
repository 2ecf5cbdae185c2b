/*
 * Builds the screen that lists questions the student has answered wrongly, backed by a
 * MistakesViewModel created from the supplied StudentRepository. MistakesScreen reads the view
 * model's loading, error and mistakes state and picks exactly one body for it: a spinner, an error
 * box with retry, an empty state, or a scrolling list. The list holds a tip card, a button that
 * hands control to onStartMistakesTest, and one MistakeCard per mistake. Reloads come from
 * resuming the screen, the header refresh icon and the error box retry, and all of them call the
 * same vm.load.
 */
package ru.ralbevel.student.ui.screens.mistakes

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.model.Mistake
import ru.ralbevel.student.ui.components.DarkHeader
import ru.ralbevel.student.ui.components.EmptyBox
import ru.ralbevel.student.ui.components.ErrorBox
import ru.ralbevel.student.ui.components.LoadingBox
import ru.ralbevel.student.ui.components.RoundedCard
import ru.ralbevel.student.ui.theme.VectorAmber
import ru.ralbevel.student.ui.theme.VectorAmberSoft
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorBlue
import ru.ralbevel.student.ui.theme.VectorGreen
import ru.ralbevel.student.ui.theme.VectorGreenSoft
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed
import ru.ralbevel.student.ui.theme.VectorRedSoft
import ru.ralbevel.student.util.pluralRu

@Composable
fun MistakesScreen(repo: StudentRepository, onBack: () -> Unit, onStartMistakesTest: () -> Unit) {
    // The factory receives the repository, so the view model is built from the same data source
    // the caller passes in, and viewModel returns the existing instance while its owner is alive
    // instead of creating a new one on every recomposition.
    val vm: MistakesViewModel = viewModel(factory = MistakesViewModel.factory(repo))
    // Reload every time the screen comes back to the foreground
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }

    Column(Modifier.fillMaxSize().background(VectorBg)) {
        // The subtitle shows the count only when the list is non-empty. pluralRu picks one of the
        // three noun forms for that count, so 1, 3 and 7 mistakes each get their own grammatical
        // form.
        DarkHeader("Мои ошибки", if (vm.mistakes.isEmpty()) "Вопросы на повтор" else "${vm.mistakes.size} ${pluralRu(vm.mistakes.size, "вопрос", "вопроса", "вопросов")} на повтор", onBack) {
            // Passing the method reference lets the refresh icon reuse the same load path as the
            // resume effect and the retry button.
            IconButton(onClick = vm::load) { Icon(Icons.Rounded.Refresh, null, tint = Color.White.copy(alpha = 0.86f)) }
        }
        when {
            // Branch order matters. Loading wins over everything, so old data or an old error is
            // hidden during a reload. An error is checked before emptiness, so a failed load never
            // shows the "no mistakes" message.
            vm.loading -> LoadingBox(text = "Проверяем ошибки…")
            // The elvis gives ErrorBox a non-null String even though error is read through a
            // nullable property.
            vm.error != null -> ErrorBox(vm.error ?: "", onRetry = vm::load)
            vm.mistakes.isEmpty() -> EmptyBox(Icons.Rounded.CheckCircle, "Ошибок нет", "Отлично! Все вопросы, которые вы путали, уже проработаны.")
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The first two list items are always the tip card and the test button, so the
                // mistakes start at the third position in the list.
                item {
                    RoundedCard(color = VectorAmberSoft) {
                        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = CircleShape, color = Color.White, modifier = Modifier.size(38.dp)) {
                                Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Lightbulb, null, Modifier.size(18.dp), tint = VectorAmber) }
                            }
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text("Разбор ошибок", color = VectorInk, style = MaterialTheme.typography.titleMedium)
                                Text("Решите тест по ошибкам, чтобы лучше закрепить темы", color = VectorMuted, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                item {
                    // This only invokes the caller's callback. Starting the test and navigating
                    // away are left to whoever supplied onStartMistakesTest.
                    Button(onClick = onStartMistakesTest, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = VectorBlue), modifier = Modifier.fillMaxWidth().height(44.dp)) {
                        Icon(Icons.Rounded.Refresh, null, Modifier.size(15.dp)); Spacer(Modifier.width(9.dp)); Text("Пройти тест по ошибкам", fontSize = 12.5.sp, style = MaterialTheme.typography.labelLarge)
                    }
                }
                // Items are addressed by index into vm.mistakes, so the list redraws from whatever
                // the view model currently holds.
                items(vm.mistakes.size) { i -> MistakeCard(vm.mistakes[i]) }
            }
        }
    }
}

/**
 * Renders one mistake: how many times it was answered wrongly, the question text, the correct
 * answer and, when present, an explanation.
 */
@Composable
internal fun MistakeCard(mistake: Mistake) {
    // Resolves the correct option text defensively. Null options give an empty string. An index
    // outside the list also gives an empty string: for example, with three options and
    // correct_index 3, getOrNull returns null and orEmpty turns it into "". Either way the
    // "correct" row still appears, with nothing after the label.
    val correct = mistake.options?.getOrNull(mistake.correct_index).orEmpty()
    RoundedCard {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge and the label beside it both show times_wrong.
                Box(Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).background(VectorRedSoft), contentAlignment = Alignment.Center) { Text(mistake.times_wrong.toString(), color = VectorRed, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(8.dp))
                Text("ошибок: ${mistake.times_wrong}", color = VectorMuted, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(8.dp))
            // A null question text renders as an empty line rather than failing.
            Text(mistake.text.orEmpty(), color = VectorInk, fontSize = 14.sp, lineHeight = 20.sp, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(VectorGreenSoft).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, Modifier.size(15.dp), tint = VectorGreen)
                Spacer(Modifier.width(7.dp))
                Text("Правильно: $correct", color = Color(0xFF14532D), fontSize = 12.sp, style = MaterialTheme.typography.bodySmall)
            }
            // The explanation row is drawn only when the text has at least one non-whitespace
            // character. Null, empty and blank values add neither the spacer nor the row.
            if (!mistake.explanation.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Rounded.Lightbulb, null, Modifier.size(14.dp), tint = VectorMuted)
                    Spacer(Modifier.width(6.dp))
                    // orEmpty is still applied because the check above does not change the
                    // declared nullable type of the property.
                    Text(mistake.explanation.orEmpty(), color = VectorMuted, fontSize = 11.5.sp, lineHeight = 17.sp, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
