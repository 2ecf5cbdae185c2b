/*
 * Renders a list-item card that starts a training test for one category and asks for 20 questions,
 * followed by an 8 dp gap.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ralbevel.student.data.model.PddCategory

internal class TopicListTrainingItem(
    private val onStartTest: (mode: String, categoryId: Int?, questionCount: Int?, title: String) -> Unit,
    private val category: PddCategory,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on both onStartTest and category, so a new category produces a new lambda that
        // carries its id instead of reusing the old one. With the same inputs, the instance is
        // kept across recompositions.
        val onClick = remember(onStartTest, category) {
            {
                onStartTest(
                    "training",
                    category.id,
                    20,
                    "Тренировочный экзамен",
                )
            }
        }
        TestModeCard(
            title = "Тренировочный экзамен",
            subtitle = "20 вопросов · без таймера",
            icon = Icons.Rounded.MenuBook,
            onClick = onClick,
        )
        Spacer(Modifier.height(8.dp))
    }
}
