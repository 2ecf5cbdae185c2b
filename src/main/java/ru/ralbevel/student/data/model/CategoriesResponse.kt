/*
 * Wraps an optional list of categories, which is null when none are given.
 */
package ru.ralbevel.student.data.model

data class CategoriesResponse(val categories: List<PddCategory>? = null)
