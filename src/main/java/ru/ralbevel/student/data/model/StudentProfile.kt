/*
 * Describes a student account with study details; every date is an unparsed string, and is_active
 * defaults to 1.
 */
package ru.ralbevel.student.data.model

data class StudentProfile(
    val id: Int = 0,
    val name: String? = null,
    val login: String? = null,
    val study_category: String? = null,
    val group_name: String? = null,
    val study_status: String? = null,
    val study_start_date: String? = null,
    val created_at: String? = null,
    val access_until: String? = null,
    val is_active: Int = 1
)
