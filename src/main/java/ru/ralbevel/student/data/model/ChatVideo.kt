/*
 * Video entry whose title, url, thumb and description are each nullable strings.
 */
package ru.ralbevel.student.data.model

data class ChatVideo(
    val title: String? = null,
    val url: String? = null,
    val thumb: String? = null,
    val description: String? = null
)
