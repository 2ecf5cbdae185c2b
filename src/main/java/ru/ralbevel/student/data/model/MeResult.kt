package ru.ralbevel.student.data.model

/**
 * Same fields as LoginResult without token; id defaults to zero, role may be null.
 */
data class MeResult(
    val name: String? = null,
    val id: Int = 0,
    val role: String? = null
)
