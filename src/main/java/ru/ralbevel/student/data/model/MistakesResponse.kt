package ru.ralbevel.student.data.model

/**
 * mistakes can be null as well as empty, so callers must handle both.
 */
data class MistakesResponse(
    val mistakes: List<Mistake>? = null
)
