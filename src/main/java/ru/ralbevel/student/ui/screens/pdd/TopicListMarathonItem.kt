/*
 * Renders a list-item card that starts the marathon test mode with null for both category and
 * question count, followed by a 10 dp gap.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TopicListMarathonItem(
    private val onStartTest: (mode: String, categoryId: Int?, questionCount: Int?, title: String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The lambda is remembered with onStartTest as its key, so the card receives the same
        // click instance across recompositions until a different callback is passed.
        val onClick = remember(onStartTest) {
            {
                onStartTest(
                    "marathon",
                    null,
                    null,
                    "Марафон ПДД",
                )
            }
        }
        TestModeCard(
            title = "Марафон ПДД",
            subtitle = "Все вопросы банка · разбор после теста",
            icon = Icons.Rounded.PlayArrow,
            onClick = onClick,
        )
        Spacer(Modifier.height(10.dp))
    }
}
