/*
 * Renders the topic row at a position in visible, numbering it from topics and sending clicks to
 * onOpenTopic.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.ralbevel.student.data.model.PddTopic

internal class TopicListTopicItem(
    private val visible: List<PddTopic>,
    private val topics: List<PddTopic>,
    private val onOpenTopic: (PddTopic) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be within visible. If the topic's id is missing from topics, indexOfFirst
        // returns -1 and the row is numbered 0.
        val topic = visible[index]
        // Numbered by position in the full topic list, not in the filtered one
        val number = topics.indexOfFirst { it.id == topic.id } + 1
        // Keyed on both the callback and the topic, so a reused item slot showing a different
        // topic gets a lambda that opens that topic.
        val onClick = remember(onOpenTopic, topic) {
            {
                onOpenTopic(topic)
            }
        }
        TopicRow(
            number = number,
            topic = topic,
            onClick = onClick,
        )
    }
}
