// Stand-in for the driving school's API server: the actions of the modules core, cabinet, pdd, route
// and ai, worked out on the data of school-data.json and kept in memory per SchoolServer instance.
package ru.ralbevel.student.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class School(data: JsonObject) {
    class ApiError(val code: Int, message: String) : Exception(message)

    private class Student(val rec: JsonObject, readNotes: List<Int>) {
        val city = rec.str("city"); val id = rec.int("id")
        var name = rec.str("name"); var password = rec.str("password")
        val readTopics = mutableSetOf<Int>(); val readNotes = readNotes.toMutableSet(); val studied = mutableSetOf<Int>()
        val best = mutableMapOf<Int, Int>(); val pushTokens = mutableSetOf<String>(); var lastTopic = 0
        val mistakes = LinkedHashMap<Int, Pair<Int, String>>()   // question id -> times wrong, last time; newest last
        val done = mutableListOf<Run>()                             // finished tests, oldest first
        fun profile() = rec.with("name" to name).apply { remove("password"); remove("city") }
    }

    /** A test session; [pool] is where added questions come from. */
    private class Run(val id: Int, val who: Student, val type: String, val topicId: Int, val pool: List<JsonObject>,
                      val qs: MutableList<JsonObject>, val maxErrors: Int) {
        val answers = LinkedHashMap<Int, Int>(); var result: JsonObject? = null; var finishedAt = ""
        val strict get() = type == "exam" || type == "training"
        fun errors() = qs.count { q -> answers[q.int("id")].let { it != null && it != q.int("correct_index") } }
    }

    private val categories = data.objs("categories").sortedBy { it.int("sort_order") }
    private val topics = data.objs("topics")
    private val questions = data.objs("questions")
    private val routes = data.objs("routes")
    private val notes = data.objs("notifications").sortedByDescending { it.str("created_at") }
    private val students = data.objs("students").map { s -> Student(s, notes.filter { it.bool("is_read") }.map { it.int("id") }) }
    private val tokens = HashMap<String, Student>()
    private val runs = HashMap<Int, Run>()
    private var nextRun = 1

    fun handle(city: String, module: String, action: String, token: String?, b: JsonObject): Any {
        val me = tokens[token]?.takeIf { it.city == city }
        fun who() = me ?: throw ApiError(401, "Требуется авторизация")
        return when ("$module:$action") {
            "core:login" -> login(city, b)
            "core:me" -> mapOf("id" to who().id, "name" to who().name, "role" to "student")
            "core:logout" -> { who(); tokens.remove(token); OK }
            "core:push-register" -> { who().pushTokens += b.str("token"); OK }
            "core:push-unregister" -> { who().pushTokens -= b.str("token"); OK }
            "cabinet:get_dashboard" -> dashboard(who())
            "cabinet:get_notifications" -> who().let { w -> mapOf("notifications" to notes.map { it.with("is_read" to (it.int("id") in w.readNotes)) }) }
            "cabinet:mark_notification_read" -> { who().readNotes += find(notes, b.int("id"), "Уведомление не найдено").int("id"); OK }
            "cabinet:get_profile" -> mapOf("student" to who().profile())
            "cabinet:update_profile" -> { who().name = b.str("name").trim().ifEmpty { throw ApiError(400, "Имя не может быть пустым") }; OK }
            "cabinet:change_password" -> changePassword(who(), b)
            "pdd:get_categories" -> mapOf("categories" to categories)
            "pdd:get_topics" -> mapOf("topics" to topics.filter { b.int("category_id") <= 0 || it.int("category_id") == b.int("category_id") }
                .map { topicView(it, me, full = false) })
            "pdd:get_topic" -> find(topics, b.int("topic_id"), "Тема не найдена").let { me?.lastTopic = it.int("id"); mapOf("topic" to topicView(it, me, full = true)) }
            "pdd:mark_topic_read" -> find(topics, b.int("topic_id"), "Тема не найдена").int("id").let { who().readTopics += it; who().lastTopic = it; OK }
            "pdd:start_test" -> startTest(who(), b)
            "pdd:answer_question" -> answer(run(who(), b), b)
            "pdd:finish_test" -> finish(run(who(), b), b.bool("time_over"))
            "pdd:quiz_answer" -> find(questions, b.int("question_id"), "Вопрос не найден").let { q ->
                mapOf("is_correct" to (b.int("selected_index", -1) == q.int("correct_index")), "correct_index" to q.int("correct_index"), "explanation" to q.str("explanation")) }
            "pdd:add_questions" -> run(who(), b).let { r ->
                mapOf("questions" to extra(r, b.ints("exclude"), b.int("count").takeIf { it > 0 } ?: 5), "total_questions" to r.qs.size) }
            "pdd:submit_test" -> submit(run(who(), b), b)
            "pdd:get_results" -> mapOf("results" to who().done.reversed().map(::summary))
            "pdd:get_result_detail" -> run(who(), b).let { r ->
                mapOf("session" to summary(r), "answers" to (r.result ?: throw ApiError(404, "Тест ещё не завершён")).get("results")) }
            "pdd:get_mistakes" -> mapOf("mistakes" to who().mistakes.entries.reversed().map { (id, m) ->
                question(id).with("question_id" to id, "times_wrong" to m.first, "last_wrong_at" to m.second).apply { remove("id"); remove("topic_id") } })
            "pdd:get_progress" -> progress(who())
            "route:get_routes" -> mapOf("routes" to cityRoutes(city).map { r ->
                r.with("points_count" to r.objs("points").size).apply { remove("points"); remove("route_line") } })
            "route:get_route" -> (cityRoutes(city).firstOrNull { it.int("id") == b.int("route_id") } ?: throw ApiError(404, "Маршрут не найден")).let { r ->
                mapOf("route" to r.with("points_count" to r.objs("points").size,
                    "points" to r.objs("points").map { p -> p.with("studied" to (me != null && p.int("id") in me.studied)) })) }
            "route:mark_point_studied" -> b.int("route_point_id").let { id ->
                if (cityRoutes(city).none { r -> r.objs("points").any { it.int("id") == id } }) throw ApiError(404, "Точка маршрута не найдена")
                who().studied += id; OK }
            "ai:chat" -> chat(me, b)
            else -> throw ApiError(400, "Неизвестное действие: $module/$action")
        }
    }

    private fun login(city: String, b: JsonObject): Any {
        val s = students.firstOrNull { it.city == city && it.rec.str("login") == b.str("login").trim() && it.password == b.str("password") }
            ?: throw ApiError(401, "Неверный логин или пароль")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = s
        return mapOf("token" to token, "name" to s.name, "id" to s.id, "role" to "student")
    }

    private fun changePassword(who: Student, b: JsonObject): Any {
        // 400, not 401: the app takes a 401 on an authed call as an expired session.
        if (b.str("old_password") != who.password) throw ApiError(400, "Текущий пароль указан неверно")
        if (b.str("new_password").length < 6) throw ApiError(400, "Новый пароль — минимум 6 символов")
        who.password = b.str("new_password")
        return OK
    }

    private fun dashboard(who: Student): Any {
        val last = who.done.lastOrNull()?.result
        val lastTopic = topics.firstOrNull { it.int("id") == who.lastTopic }
        return mapOf(
            "student" to who.profile(),
            "pdd_progress" to mapOf("total_topics" to topics.size, "completed_topics" to who.readTopics.size,
                "percent" to who.readTopics.size * 100 / topics.size,
                "last_topic" to lastTopic?.let { mapOf("id" to it.int("id"), "title" to it.str("title"),
                    "category_label" to category(it).str("label"), "category_id" to it.int("category_id")) }),
            "tests" to mapOf("tests_done" to who.done.size,
                "avg_score_percent" to if (who.done.isEmpty()) 0 else who.done.sumOf { percent(it.result!!) } / who.done.size,
                "last_result" to last?.let { mapOf("correct_count" to it.int("correct_count"), "total_questions" to it.int("total"),
                    "finished_at" to who.done.last().finishedAt) }),
            "mistakes_count" to who.mistakes.size,
            "unread_notifications" to notes.count { it.int("id") !in who.readNotes },
        )
    }

    private fun progress(who: Student): Any = mapOf(
        "categories" to categories.map { c ->
            val ts = topics.filter { it.int("category_id") == c.int("id") }
            val read = ts.count { it.int("id") in who.readTopics }
            val scores = ts.mapNotNull { who.best[it.int("id")] }
            mapOf("id" to c.int("id"), "label" to c.str("label"), "total_topics" to ts.size, "completed_topics" to read,
                "avg_score" to if (scores.isEmpty()) 0 else scores.sum() / scores.size,
                "percent" to if (ts.isEmpty()) 0 else read * 100 / ts.size)
        },
        "overall_percent" to who.readTopics.size * 100 / topics.size,
    )

    private fun topicView(t: JsonObject, me: Student?, full: Boolean): JsonObject {
        val id = t.int("id"); val best = me?.best?.get(id) ?: 0; val read = me != null && id in me.readTopics
        return t.with("category_label" to category(t).str("label"), "question_count" to questions.count { it.int("topic_id") == id },
            "is_read" to read, "best_score_percent" to best, "status" to when { best >= 90 -> "passed"; read -> "read"; else -> "new" })
            .apply { remove("videos"); if (!full) remove("content") }
    }

    /** Exam and training: 20 questions (fewer if the pool is small), 3rd error fails, an error adds [ADD]. Marathon: the whole bank, finished once each is answered. */
    private fun startTest(who: Student, b: JsonObject): Any {
        val type = b.str("test_type"); val topicId = b.int("topic_id"); val count = b.int("count")
        fun inCategory(c: Int) = questions.filter { c <= 0 || topicOf(it).int("category_id") == c }
        val pool = when (type) {
            // A topic without questions of its own is tested on its category's.
            "topic" -> questions.filter { it.int("topic_id") == topicId }
                .ifEmpty { inCategory(find(topics, topicId, "Тема не найдена").int("category_id")).take(5) }
            "mistakes" -> who.mistakes.keys.reversed().map(::question)
            else -> inCategory(b.int("category_id"))
        }
        val strict = type == "exam" || type == "training"
        val n = when {
            type == "marathon" -> pool.size
            strict -> minOf(count.takeIf { it > 0 } ?: 20, maxOf(pool.size - 2 * ADD, pool.size / 2))
            else -> count.takeIf { it > 0 }?.coerceAtMost(pool.size) ?: pool.size
        }
        val r = Run(nextRun++, who, type, topicId, pool, pool.take(n).toMutableList(), if (strict) 2 else n)
        runs[r.id] = r
        val live = strict || type == "marathon"
        return mapOf("session_id" to r.id, "questions" to r.qs.map(::public), "test_type" to type, "mode" to if (live) "live" else "batch",
            "live" to live, "time_limit_sec" to (if (type == "exam") 20 * 60 else null), "max_errors" to r.maxErrors,
            "add_on_error" to if (strict) ADD else 0)
    }

    private fun answer(r: Run, b: JsonObject): Any {
        if (r.result != null) throw ApiError(409, "Тест уже завершён")
        val q = r.qs.firstOrNull { it.int("id") == b.int("question_id") } ?: throw ApiError(404, "Вопрос не найден")
        val sel = b.int("selected_index", -1); val ok = sel == q.int("correct_index")
        val first = r.answers.put(q.int("id"), sel) == null
        record(r, q, sel)
        val errors = r.errors()
        val added = if (r.strict && !ok && first && errors <= r.maxErrors) extra(r, b.ints("exclude"), ADD) else emptyList()
        val finished = r.strict && errors > r.maxErrors || r.type in setOf("exam", "marathon") && r.answers.size >= r.qs.size
        val exam = r.type == "exam"   // the exam gives no answer key while it runs
        return mapOf("is_correct" to ok, "errors" to errors, "answered" to r.answers.size, "total" to r.qs.size,
            "added_questions" to added, "finished" to finished, "result" to if (finished) finish(r, false) else null,
            "correct_index" to q.int("correct_index").takeUnless { exam }, "explanation" to q.str("explanation").takeUnless { exam })
    }

    private fun extra(r: Run, exclude: List<Int>, n: Int): List<JsonObject> {
        val used = exclude.toSet() + r.qs.map { it.int("id") }
        return r.pool.filter { it.int("id") !in used }.take(n).also { r.qs += it }.map(::public)
    }

    private fun submit(r: Run, b: JsonObject): Any {
        if (r.result == null) for (a in b.objs("answers")) {
            val q = r.qs.firstOrNull { it.int("id") == a.int("question_id") } ?: continue
            val sel = a.int("selected_index", -1)
            if (sel >= 0) { r.answers[q.int("id")] = sel; record(r, q, sel) }
        }
        return finish(r, false)
    }

    /** A wrong answer counts as a mistake; a right one in the mistakes test clears it. */
    private fun record(r: Run, q: JsonObject, sel: Int) {
        val id = q.int("id"); val m = r.who.mistakes
        if (sel < 0) return
        if (sel != q.int("correct_index")) m[id] = ((m.remove(id)?.first ?: 0) + 1) to now()
        else if (r.type == "mistakes") m.remove(id)
    }

    private fun finish(r: Run, timeOver: Boolean): JsonObject {
        r.result?.let { return it }
        val results = r.qs.map { q -> r.answers[q.int("id")].let { sel ->
            q.with("question_id" to q.int("id"), "selected_index" to sel, "is_correct" to (sel == q.int("correct_index"))).apply { remove("id"); remove("topic_id") } } }
        val correct = results.count { it.bool("is_correct") }; val total = r.qs.size
        val passed = !timeOver && total > 0 &&
            if (r.strict) r.errors() <= r.maxErrors && r.answers.size >= total else correct * 100 >= total * 90
        if (r.type == "topic" && total > 0) r.who.best.merge(r.topicId, correct * 100 / total) { a, c -> maxOf(a, c) }
        r.finishedAt = now()
        r.who.done += r
        return GSON.toJsonTree(mapOf("session_id" to r.id, "total" to total, "correct_count" to correct, "passed" to passed, "results" to results))
            .asJsonObject.also { r.result = it }
    }

    private fun summary(r: Run) = mapOf("id" to r.id, "test_type" to r.type,
        "topic_title" to topics.firstOrNull { it.int("id") == r.topicId }?.str("title"),
        "correct_count" to r.result?.int("correct_count"), "total_questions" to r.qs.size, "passed" to r.result?.bool("passed"),
        "finished_at" to r.finishedAt.ifEmpty { null })

    /** The instructor's answer: the theory paragraph that shares most word stems with the question, with its topic's videos. */
    private fun chat(me: Student?, b: JsonObject): Any {
        val msg = norm(b.str("message"))
        if (msg.isBlank()) throw ApiError(400, "Пустой вопрос")
        if ("разбер" in msg) return mapOf("answer" to (me?.mistakes?.keys?.lastOrNull()?.let(::question)?.let { q ->
            "Разберём вопрос, где вы ошиблись: «${q.str("text")}»\n\nПравильный ответ: ${q.getAsJsonArray("options")[q.int("correct_index")].asString}. ${q.str("explanation")}"
        } ?: "Ошибок в ваших тестах пока нет. Пройдите тест, и я разберу вопросы, где вы ошиблись."))
        val stems = Regex("[а-яa-z0-9]{4,}").findAll(msg).map { it.value.take(maxOf(4, it.value.length - 3)) }.toList()
        fun score(text: String) = norm(text).let { t -> stems.count { it in t } }
        val best = topics.flatMap { t -> t.str("content").replace("**", "").split("\n\n").map { t to it.trim() } }
            .filterNot { it.second.startsWith("!") }
            .map { (t, p) -> Triple(t, p, score(p) + score(t.str("title"))) }
            .maxByOrNull { it.third }
        if (best == null || best.third == 0) return mapOf("answer" to "Я отвечаю по материалам курса ПДД автошколы. Уточните вопрос: " +
            "например, как проехать перекрёсток, что означает знак или сколько ошибок допускается на экзамене.")
        return mapOf("answer" to "${best.first.str("title")}\n\n${best.second}", "videos" to (best.first.getAsJsonArray("videos") ?: JsonArray()))
    }

    private fun run(who: Student, b: JsonObject) = runs[b.int("session_id")]?.takeIf { it.who === who } ?: throw ApiError(404, "Тест не найден")
    private fun question(id: Int) = find(questions, id, "Вопрос не найден")
    private fun topicOf(q: JsonObject) = find(topics, q.int("topic_id"), "Тема не найдена")
    private fun category(t: JsonObject) = find(categories, t.int("category_id"), "Категория не найдена")
    private fun cityRoutes(city: String) = routes.filter { it.str("city") == if (city == "kurgan") "Курган" else "Шадринск" }
    private fun public(q: JsonObject) = q.deepCopy().apply { remove("correct_index"); remove("explanation"); remove("topic_id") }
    private fun percent(res: JsonObject) = if (res.int("total") > 0) res.int("correct_count") * 100 / res.int("total") else 0

    private companion object {
        const val ADD = 2   // questions added to an exam or training after an error
        val OK = mapOf("ok" to true)
        val GSON = Gson()
        fun find(list: List<JsonObject>, id: Int, error: String) = list.firstOrNull { it.int("id") == id } ?: throw ApiError(404, error)
        fun norm(s: String) = s.lowercase().replace('ё', 'е')
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    }
}

private fun JsonObject.int(k: String, default: Int = 0) = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: default
private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
private fun JsonObject.bool(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
private fun JsonObject.objs(k: String) = getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()
private fun JsonObject.ints(k: String) = getAsJsonArray(k)?.map { it.asInt } ?: emptyList()
private fun JsonObject.with(vararg kv: Pair<String, Any?>) = deepCopy().apply { kv.forEach { (k, v) -> add(k, Gson().toJsonTree(v)) } }
