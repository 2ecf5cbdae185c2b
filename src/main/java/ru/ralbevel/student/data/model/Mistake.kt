package ru.ralbevel.student.data.model

/**
 * times_wrong defaults to one; correct_index defaults to zero, which is a valid option index.
 */
data class Mistake(
    val question_id: Int = 0,
    val text: String? = null,
    val image_url: String? = null,
    val options: List<String>? = null,
    val correct_index: Int = 0,
    val explanation: String? = null,
    val times_wrong: Int = 1,
    val last_wrong_at: String? = null
)
