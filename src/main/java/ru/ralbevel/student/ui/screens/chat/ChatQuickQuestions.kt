/*
 * Draws each entry of QUICK_QUESTIONS as a pill-shaped white chip, and tapping a chip passes its
 * text to vm.send. Content is an extension on FlowRowScope, so the caller supplies the flow layout
 * that wraps chips onto new lines. No state is kept here beyond the remembered click lambdas.
 */
package ru.ralbevel.student.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ralbevel.student.ui.theme.VectorInk

internal class ChatQuickQuestions(private val vm: ChatViewModel) {
    // Быстрые вопросы — нажатие отправляет этот вопрос сразу.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // One chip is drawn per question, in list order, and an empty list draws nothing.
        QUICK_QUESTIONS.forEach { q ->
            val chipModifier = Modifier
                .padding(bottom = 7.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White)
            // The key includes q, so each chip gets its own lambda that sends its own text. Two
            // equal questions would send the same text.
            val onQuickQuestion = remember(vm, q) { { vm.send(q) } }
            // The bottom padding sits before clickable, so the gap between rows is not tappable.
            // The inner padding sits after it, so that space is part of the tap area.
            Text(
                q,
                modifier = chipModifier
                    .clickable(onClick = onQuickQuestion)
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = VectorInk,
                fontSize = 11.sp,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
