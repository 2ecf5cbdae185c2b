/*
 * Topic category; sort_order defaults to 0 and the text fields default to null.
 */
package ru.ralbevel.student.data.model

data class PddCategory(
    val id: Int = 0,
    val slug: String? = null,
    val label: String? = null,
    val icon: String? = null,
    val sort_order: Int = 0
)
