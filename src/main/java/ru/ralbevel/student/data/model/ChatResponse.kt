/*
 * Chat reply with optional answer text, a list of videos and a single video.
 */
package ru.ralbevel.student.data.model

data class ChatResponse(
    val answer: String? = null,
    val videos: List<ChatVideo>? = null,
    val video: ChatVideo? = null
)
