package ru.ralbevel.student.data.model

/**
 * result, added_questions, correct_index and explanation are nullable, so every reader must handle
 * their absence.
 */
data class LiveAnswerResponse(
    val is_correct: Boolean = false,
    val errors: Int = 0,
    val answered: Int = 0,
    val total: Int = 0,
    val added_questions: List<TestQuestion>? = null,
    val finished: Boolean = false,
    val result: SubmitTestResponse? = null,
    val correct_index: Int? = null,
    val explanation: String? = null
)
