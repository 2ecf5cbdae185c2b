/*
 * A question without its answer: text, optional image URL, options.
 */
package ru.ralbevel.student.data.model

data class TestQuestion(
    val id: Int = 0,
    val text: String? = null,
    val image_url: String? = null,
    val options: List<String>? = null
)
