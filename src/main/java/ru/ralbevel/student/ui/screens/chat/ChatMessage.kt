/*
 * Holds one chat entry, flagged by sender, with videos defaulting to none.
 */
package ru.ralbevel.student.ui.screens.chat

import ru.ralbevel.student.data.model.ChatVideo

data class ChatMessage(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val videos: List<ChatVideo> = emptyList(),
)
