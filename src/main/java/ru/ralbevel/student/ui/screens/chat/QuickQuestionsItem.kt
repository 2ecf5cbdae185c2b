/*
 * Renders the quick-questions block of the chat list: a 4 dp gap, a small muted caption, a 7 dp
 * gap, then a FlowRow whose chips wrap onto new lines when the width runs out. The chips come from
 * ChatQuickQuestions, built with the same view model that this class holds.
 */
package ru.ralbevel.student.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralbevel.student.ui.theme.VectorMuted

/**
 * The view model is kept only to be passed to ChatQuickQuestions, and the operator invoke lets
 * callers use an instance like a composable function.
 */
internal class QuickQuestionsItem(
    private val vm: ChatViewModel,
) {
    // List item with the "quick questions" caption followed by a wrapping row of question chips.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Быстрые вопросы",
            modifier = Modifier.padding(start = 2.dp),
            color = VectorMuted,
            letterSpacing = 0.6.sp,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.height(7.dp))
        // FlowRow is the reason invoke opts into ExperimentalLayoutApi.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Whatever ChatQuickQuestions emits is placed by this FlowRow, 7 dp apart horizontally.
            with(ChatQuickQuestions(vm)) { Content() }
        }
    }
}
