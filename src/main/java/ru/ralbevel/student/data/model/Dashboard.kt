/*
 * Combines profile, progress and test statistics with two counters that default to zero.
 */
package ru.ralbevel.student.data.model

data class Dashboard(
    val student: StudentProfile? = null,
    val pdd_progress: PddProgress? = null,
    val tests: TestsStat? = null,
    val mistakes_count: Int = 0,
    val unread_notifications: Int = 0
)
