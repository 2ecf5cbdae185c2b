/*
 * Wraps a student profile, which stays null when none was supplied.
 */
package ru.ralbevel.student.data.model

data class ProfileResponse(
    val student: StudentProfile? = null
)
