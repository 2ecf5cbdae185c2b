/*
 * Renders a list-item placeholder whose title and subtitle depend on whether the shared search
 * query is blank.
 */
package ru.ralbevel.student.ui.screens.pdd

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.ralbevel.student.ui.components.EmptyBox

internal class TopicListEmptyState(
    private val localQuery: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyBox(
            icon = Icons.Rounded.BookmarkBorder,
            title = if (localQuery.value.isBlank()) "Темы пока не добавлены" else "Ничего не нашлось",
            subtitle = if (localQuery.value.isBlank()) "Материалы появятся позже." else "Попробуйте другое слово.",
        )
    }
}
