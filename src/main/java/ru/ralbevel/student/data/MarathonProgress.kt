package ru.ralbevel.student.data

import ru.ralbevel.student.data.model.TestQuestion

/** Незавершённый марафон: хранится в памяти процесса, чтобы выйти из теста и продолжить с того же места. */
object MarathonProgress {
    data class State(
        val sessionId: Int,
        val questions: List<TestQuestion>,
        val answers: Map<Int, Int>,
        val optionOrders: Map<Int, List<Int>>,
        val current: Int,
        val savedAt: Long,
    )

    @Volatile private var state: State? = null

    fun save(state: State) { this.state = state }

    fun load(): State? = state

    fun clear() { state = null }
}
