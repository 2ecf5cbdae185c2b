package ru.ralbevel.student.data

import com.google.gson.JsonObject
import ru.ralbevel.student.data.model.TestQuestion

/**
 * Отправляет все ответы теста одним запросом: { action:"submit_test", session_id, answers:[{question_id, selected_index}] }
 */
suspend fun StudentRepository.submitTest(
    session: Session,
    token: String,
    sessionId: Int,
    answers: Map<Int, Int>,
    questions: List<TestQuestion>,
): JsonObject {
    val answersList = questions.map { q -> mapOf("question_id" to q.id, "selected_index" to answers[q.id]) }
    return post(session, "", mapOf("action" to "submit_test", "session_id" to sessionId, "answers" to answersList), token)
}
