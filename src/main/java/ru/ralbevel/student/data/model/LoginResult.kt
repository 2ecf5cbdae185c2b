package ru.ralbevel.student.data.model

/**
 * token is nullable, so a constructed result may carry no usable token.
 */
data class LoginResult(
    val token: String? = null,
    val name: String? = null,
    val id: Int = 0,
    val role: String? = null
)
