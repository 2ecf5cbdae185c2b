/*
 * Reports one graded question with its options, correct_index, the nullable selected_index, the
 * is_correct flag and an explanation.
 */
package ru.ralbevel.student.data.model

data class TestAnswerResult(
    val question_id: Int = 0,
    val text: String? = null,
    val image_url: String? = null,
    val options: List<String>? = null,
    val correct_index: Int = 0,
    val selected_index: Int? = null,
    val is_correct: Boolean = false,
    val explanation: String? = null
)
