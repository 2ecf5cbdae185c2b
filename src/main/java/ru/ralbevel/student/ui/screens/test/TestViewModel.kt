package ru.ralbevel.student.ui.screens.test

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ralbevel.student.data.MarathonProgress
import ru.ralbevel.student.data.StudentRepository
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.model.SubmitTestResponse
import ru.ralbevel.student.data.model.TestQuestion

/** Состояние и логика прохождения теста — общая для любого типа. */
class TestViewModel(
    private val repo: StudentRepository,
    private val type: String,
    private val topicId: Int?,
    private val categoryId: Int?,
    private val count: Int?,
) : ViewModel() {

    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var questions by mutableStateOf<List<TestQuestion>>(emptyList()); private set
    var sessionId by mutableStateOf(0); private set
    var answers by mutableStateOf<Map<Int, Int>>(emptyMap()); private set   // questionId -> выбранный вариант
    var current by mutableIntStateOf(0); private set
    var submitting by mutableStateOf(false); private set

    /** Результат проверки — после завершения теста. */
    var result by mutableStateOf<SubmitTestResponse?>(null); private set
    /** Просмотр разбора: индекс вопроса или null. */
    var reviewIndex by mutableStateOf<Int?>(null); private set

    /** Живая сессия (экзамен/тренировка): адаптивная, 3 ошибки = провал. */
    var errors by mutableIntStateOf(0); private set
    /** Оставшееся время, сек. */
    var timeLeft by mutableIntStateOf(EXAM_SECONDS); private set
    private var maxErrors = 2
    private var live = false
    private var timerJob: Job? = null
    /** An answer of the live session is being checked; a second tap meanwhile does nothing. */
    private var checking = false

    /** Если не null — показать баннер с сообщением. */
    var notice by mutableStateOf<String?>(null); private set

    /**
     * Порядок вариантов для показа — случайный и стабильный на сессию. На сервер всегда уходит
     * исходный индекс (toOriginal), поэтому в решения/ответы/разбор подставляется показанный (toDisplayed).
     */
    private var optionOrders by mutableStateOf<Map<Int, List<Int>>>(emptyMap())

    /**
     * Returns a permutation of 0 until size that never keeps the original order when size is 2 or
     * more. If the shuffle comes back unchanged, it is rotated by one, so [0,1,2] becomes [1,2,0].
     * Sizes 0 and 1 are returned as they are.
     */
    private fun shuffledOrder(size: Int): List<Int> {
        if (size <= 1) return (0 until size).toList()
        val base = (0 until size).toList()
        val shuffled = base.shuffled()
        return if (shuffled == base) base.drop(1) + base.first() else shuffled
    }

    /** Варианты ответа в том порядке, в котором их видит ученик. */
    fun displayOptions(q: TestQuestion): List<String> {
        val opts = q.options ?: emptyList()
        // A question without a stored order, such as one loaded before orders existed, shows its
        // options in the original order.
        val order = optionOrders[q.id] ?: return opts
        return order.mapNotNull { opts.getOrNull(it) }
    }

    /**
     * Maps a displayed position to the original index. If there is no order, or the position is
     * out of range, it returns the position unchanged.
     */
    private fun toOriginal(q: TestQuestion, displayed: Int): Int =
        optionOrders[q.id]?.getOrNull(displayed) ?: displayed

    private fun toDisplayed(q: TestQuestion, original: Int): Int {
        val order = optionOrders[q.id] ?: return original
        val i = order.indexOf(original)
        // An index missing from the order passes through unchanged, so a bad server index is never
        // turned into -1.
        return if (i >= 0) i else original
    }

    /** Разбор ответа после проверки на сервере. */
    var feedback by mutableStateOf<AnswerFeedback?>(null); private set

    data class AnswerFeedback(
        val isCorrect: Boolean,
        val correctIndex: Int,
        val explanation: String?,
    )

    fun selectAnswer(option: Int) {
        val q = questions.getOrNull(current) ?: return
        hint = null
        /**
         * The stored value is the displayed position. It is converted only when it is sent to the
         * server.
         */
        answers = answers + (q.id to option)   // пользователь видит показанный индекс
        persist()
    }

    /** Показывать разбор после каждого ответа — тренировка и марафон. */
    val showFeedback: Boolean
        get() = type == "training" || type == "marathon"

    /** Подсказка к текущему вопросу, по запросу. */
    var hint by mutableStateOf<AnswerFeedback?>(null); private set

    /**
     * This block must stay below every stored property. Kotlin runs initializers in source order,
     * and start() writes to feedback, hint and the other state holders, so moving it higher would
     * touch them before they exist.
     */
    init { start() }

    fun requestHint() {
        if (isExam || feedback != null) return
        val q = questions.getOrNull(current) ?: return
        // With nothing selected, -1 is sent. A failed request is dropped quietly and the hint
        // stays null.
        val sel = answers[q.id] ?: -1
        val serverChoice = if (sel >= 0) toOriginal(q, sel) else -1   // на сервер — исходный индекс
        viewModelScope.launch {
            runCatching { repo.quizAnswer(q.id, serverChoice) }.onSuccess { r ->
                hint = AnswerFeedback(false, toDisplayed(q, r.correct_index), r.explanation)   // с сервера — исходный → показанный
            }
        }
    }

    fun clearHint() { hint = null }

    fun next() { if (current < questions.lastIndex) current++ }

    /** Единственная кнопка продвижения — ведёт себя по режиму и состоянию. */
    fun primaryNext() {
        hint = null
        // 1) Карточка с разбором → дальше.
        if (feedback != null) { feedback = null; advance(); return }
        // 2) Режим, где подтверждение выбора не нужно (пробный вариант), — просто дальше.
        if (!live) { next(); return }
        // 3) Живая сессия → спрашиваем сервер.
        if (checking) return
        val q = questions.getOrNull(current) ?: return
        // An unanswered question skips the server check and moves on.
        val chosenDisplayed = answers[q.id] ?: run { advance(); return }
        val chosen = toOriginal(q, chosenDisplayed)          // сервер работает с исходным индексом
        checking = true
        viewModelScope.launch {
            try {
                // The full list of current question ids goes with each answer, including ones the
                // server added earlier.
                val resp = repo.answerQuestion(sessionId, q.id, chosen, questions.map { it.id })
                // Вносим добавленные сервером вопросы.
                val added = resp.added_questions ?: emptyList()
                if (added.isNotEmpty()) optionOrders = optionOrders + added.associate { it.id to shuffledOrder(it.options?.size ?: 0) }
                questions = questions + added
                errors = resp.errors
                persist()
                // With the default maxErrors of 2, this fires on the third error.
                if (resp.errors > maxErrors) notice = "Третья ошибка — экзамен не сдан"
                else if (added.isNotEmpty()) notice = "Ошибка — добавлено " + added.size + " вопросов"

                if (resp.finished) {
                    timerJob?.cancel()
                    result = resp.result
                    if (type == "marathon") MarathonProgress.clear()   // завершён — прогресс не нужен
                    // This returns without calling advance, so current stays on the last answered
                    // question.
                    return@launch   // переход на экран результата
                }
                // Продвигаемся дальше либо показываем разбор.
                val correct = resp.correct_index
                if (showFeedback && correct != null) {
                    feedback = AnswerFeedback(resp.is_correct, toDisplayed(q, correct), resp.explanation)
                } else {
                    advance()
                }
            } catch (e: Exception) {
                // A failed check still moves forward, so the session cannot get stuck on one
                // question. On the last one it stays with the error shown, so the answer can be sent
                // again before the session ends.
                error = e.message ?: "Не удалось проверить ответ"
                if (current < questions.lastIndex) advance()
            } finally {
                checking = false
            }
        }
    }

    private fun advance() {
        hint = null
        // Moving past the last question ends the session, so the same button both advances and
        // finishes.
        if (current < questions.lastIndex) {
            current++
            persist()
        } else finish()
    }

    /** Марафон: сохраняем прогресс при каждом изменении, чтобы можно было выйти и вернуться. */
    private fun persist() {
        // Nothing is saved after a result exists. Otherwise a save racing the clear in finish
        // could bring back a finished marathon.
        if (type != "marathon" || result != null || questions.isEmpty()) return
        // Save failures are ignored, so losing progress never breaks the test.
        runCatching {
            MarathonProgress.save(
                MarathonProgress.State(sessionId, questions, answers, optionOrders, current, System.currentTimeMillis())
            )
        }
    }

    /** Завершить сессию (по кнопке, после последнего вопроса или по таймеру). */
    private fun finish(timeOver: Boolean = false) {
        // This guard keeps the timer and the button from finishing the session twice.
        if (submitting || result != null) return
        timerJob?.cancel()
        submitting = true; error = null
        viewModelScope.launch {
            try {
                result = if (live) {
                    repo.finishTest(sessionId, timeOver)
                } else {
                    // Пробный вариант — посчитать по локально сохранённым ответам.
                    val orig = questions.associate { q -> q.id to answers[q.id]?.let { toOriginal(q, it) } }
                    repo.submitTest(sessionId, questions, orig)
                }
                if (type == "marathon") MarathonProgress.clear()   // завершили — прогресс не нужен
                reviewIndex = null
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось завершить тест"
            } catch (e: Exception) {
                error = "Не удалось завершить тест"
            } finally {
                submitting = false
            }
        }
    }

    /** Скрыть баннер. */
    fun clearNotice() { notice = null }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Each tick removes one second. Reaching 0 ends the session with timeOver set. With
            // the default, that is 1200 ticks.
            while (timeLeft > 0) { delay(1000); timeLeft-- }
            finish(timeOver = true)
        }
    }

    fun previous() { if (current > 0) current-- }

    /** Завершить тест: проверить ответы на сервере и перейти к результату. */
    fun submit() {
        // In a live session the server keeps the answers, so finishing replaces the local
        // submission.
        if (live) { finish(); return }   // в живой сессии «Завершить» = точка остановки
        if (submitting || result != null) return
        timerJob?.cancel()
        submitting = true; error = null
        viewModelScope.launch {
            try {
                val orig = questions.associate { q -> q.id to answers[q.id]?.let { toOriginal(q, it) } }
                result = repo.submitTest(sessionId, questions, orig)
                reviewIndex = null
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось отправить ответы"
            } catch (e: Exception) {
                error = "Не удалось отправить ответы"
            } finally {
                submitting = false
            }
        }
    }

    fun openReview(index: Int) { reviewIndex = index }
    fun closeReview() { reviewIndex = null }
    fun closeResult() { result = null; reviewIndex = null; feedback = null }

    val unanswered: Int get() = questions.count { answers[it.id] == null }

    /** Начать тест (повторно — пересоздать сессию и сбросить всё состояние). */
    fun start() {
        loading = true; error = null; result = null; reviewIndex = null
        answers = emptyMap(); current = 0; errors = 0; timeLeft = EXAM_SECONDS; notice = null
        feedback = null; hint = null; timerJob?.cancel()

        // Марафон: если есть сохранённый прогресс — продолжаем с ТОГО ЖЕ места, а не берём новые.
        if (type == "marathon") {
            MarathonProgress.load()?.let { st ->
                sessionId = st.sessionId
                questions = st.questions
                answers = st.answers
                optionOrders = st.optionOrders
                // The saved position is clamped to [0, lastIndex]. With an empty question list it
                // becomes 0.
                current = st.current.coerceIn(0, (st.questions.lastIndex).coerceAtLeast(0))
                // A resumed marathon is always live and returns before the network call. No timer
                // is started and maxErrors keeps its current value.
                live = true
                loading = false
                notice = "Продолжаем марафон с того же места"
                return
            }
        }

        viewModelScope.launch {
            try {
                val resp = repo.startTest(type, topicId, categoryId, count)
                sessionId = resp.session_id
                questions = resp.questions ?: emptyList()
                optionOrders = questions.associate { q -> q.id to shuffledOrder(q.options?.size ?: 0) }
                // Exam, training and marathon are always treated as live, even if the server
                // reports otherwise.
                live = resp.live || type == "exam" || type == "training" || type == "marathon"
                maxErrors = resp.max_errors ?: 2
                timeLeft = resp.time_limit_sec ?: EXAM_SECONDS
                if (questions.isEmpty()) error = "Вопросов не найдено"
                // The countdown runs only when the server gives a limit. Otherwise timeLeft stays
                // at the default and no timer runs.
                if (live && resp.time_limit_sec != null) startTimer()
                if (type == "marathon") persist()   // фиксируем набор вопросов, чтобы вернуться к нему же
            } catch (e: ApiException) {
                error = e.message ?: "Не удалось начать тест"
            } catch (e: Exception) {
                error = "Не удалось начать тест"
            } finally {
                loading = false
            }
        }
    }

    /** Экзамен — без подсказок. */
    val isExam: Boolean get() = type == "exam"
    /** Строгие режимы: экзамен и тренировка. */
    val isStrict: Boolean get() = type == "exam" || type == "training"
    /** Марафон: продолжается между сессиями. */
    val isMarathon: Boolean get() = type == "marathon"

    companion object {
        /**
         * 20 minutes, which is 1200 seconds.
         */
        const val EXAM_SECONDS = 20 * 60

        fun factory(repo: StudentRepository, type: String, topicId: Int?, categoryId: Int?, count: Int?): ViewModelProvider.Factory =
            viewModelFactory { initializer { TestViewModel(repo, type, topicId, categoryId, count) } }
    }
}
