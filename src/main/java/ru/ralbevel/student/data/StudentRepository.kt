/*
 * Wraps the student backend's JSON actions behind suspend methods, and each method reads the
 * current session from SessionStore before it sends anything. The private Session.post extension
 * routes every request. A Kurgan-tenant session goes to full module URLs from KurganApi, and any
 * other session goes through ApiClient.post with the session's base URL. Calls that require a
 * token go through authed, which fails early without one and signals AuthEvents.expired on a 401.
 * Other calls pass whatever token the session holds, possibly null. login must succeed first,
 * because it stores the tenant that later routing depends on; raw JsonObject replies are decoded
 * into model types with ApiClient.gson.
 */
package ru.ralbevel.student.data

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import ru.ralbevel.student.data.api.ApiClient
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.api.AuthEvents
import ru.ralbevel.student.data.model.AddQuestionsResponse
import ru.ralbevel.student.data.model.CategoriesResponse
import ru.ralbevel.student.data.model.ChatResponse
import ru.ralbevel.student.data.model.Dashboard
import ru.ralbevel.student.data.model.ExamRoute
import ru.ralbevel.student.data.model.LiveAnswerResponse
import ru.ralbevel.student.data.model.LoginResult
import ru.ralbevel.student.data.model.MeResult
import ru.ralbevel.student.data.model.MistakesResponse
import ru.ralbevel.student.data.model.NotificationsResponse
import ru.ralbevel.student.data.model.PddCategory
import ru.ralbevel.student.data.model.PddTopic
import ru.ralbevel.student.data.model.ProfileResponse
import ru.ralbevel.student.data.model.ProgressResponse
import ru.ralbevel.student.data.model.QuizAnswerResponse
import ru.ralbevel.student.data.model.ResultDetailResponse
import ru.ralbevel.student.data.model.ResultsResponse
import ru.ralbevel.student.data.model.RouteResponse
import ru.ralbevel.student.data.model.RoutesResponse
import ru.ralbevel.student.data.model.StartTestResponse
import ru.ralbevel.student.data.model.SubmitTestResponse
import ru.ralbevel.student.data.model.TestQuestion
import ru.ralbevel.student.data.model.TopicResponse
import ru.ralbevel.student.data.model.TopicsResponse

/**
 * Holds no state of its own: every value it needs (base URL, token, tenant, push token) is read
 * from or written to the store.
 */
class StudentRepository(private val store: SessionStore) {
    /**
     * Exposes the store's flow unchanged, so observers see login, name updates and clear as they
     * are persisted.
     */
    val session: Flow<Session> = store.session

    /**
     * Takes a one-time snapshot of the session with first(). A missing token throws a 401
     * ApiException before the try block, so no request is sent and expired is not emitted. Only a
     * 401 thrown by the block itself emits expired. tryEmit does not suspend, and the exception is
     * rethrown whether or not the event was accepted.
     */
    private suspend fun authed(block: suspend (Session, String) -> JsonObject): JsonObject {
        val s = store.session.first()
        val token = s.token ?: throw ApiException("Войдите в аккаунт", 401)
        return try {
            block(s, token)
        } catch (e: ApiException) {
            if (e.code == 401) AuthEvents.expired.tryEmit(Unit)
            throw e
        }
    }

    /**
     * Only persists the URL; later calls pick it up through the session, and Kurgan-tenant
     * sessions do not use it.
     */
    suspend fun setBaseUrl(url: String) {
        store.saveBaseUrl(url)
    }

    /** Вход: сначала сервер Шадринска, при ошибке (кроме 403 и 429) — сервер Кургана.
     *  Тенант сохраняется в сессии, чтобы последующие запросы шли
     *  в нужный бэкенд. */
    suspend fun login(login: String, password: String): LoginResult {
        // The session is read here only for its base URL; the first attempt ignores the stored
        // tenant.
        val s = store.session.first()
        // The login is trimmed but the password is sent exactly as typed.
        val body = mapOf(
            "action" to "login",
            "login" to login.trim(),
            "password" to password,
        )
        // Kept only to tell whether both servers failed at the network level, which is code 0.
        var firstError: ApiException? = null
        try {
            // An ApiException from saveLogin, such as a blank token, is also caught below, so it
            // too leads to the Kurgan attempt unless its code is 403 or 429.
            val json = ApiClient.post(s.baseUrl, "core", body)
            return saveLogin(ApiClient.gson.fromJson(json, LoginResult::class.java), Tenant.SHADRINSK)
        } catch (e: ApiException) {
            // 403 and 429 end the login without trying Kurgan. A 401 from Shadrinsk, for example,
            // falls through to the second server.
            if (e.code == 403 || e.code == 429) throw e
            firstError = e
        }
        return try {
            // The Kurgan attempt always uses the fixed KurganApi URL, whatever base URL the
            // session holds.
            val json = ApiClient.postUrl(KurganApi.url("core"), body)
            saveLogin(ApiClient.gson.fromJson(json, LoginResult::class.java), Tenant.KURGAN)
        } catch (e: ApiException) {
            // Error mapping for the second attempt. A Kurgan 401 becomes the generic
            // wrong-credentials message. Code 0 on both servers becomes the connectivity message.
            // If Shadrinsk gave 401 but Kurgan gave 0, Kurgan's own error is rethrown unchanged.
            throw when {
                e.code == 401 -> ApiException("Неверный логин или пароль", 401)
                e.code == 403 -> e
                e.code == 0 && firstError?.code == 0 ->
                    ApiException("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.", 0)
                else -> e
            }
        }
    }

    private suspend fun saveLogin(data: LoginResult, tenant: Tenant): LoginResult {
        // A null or blank token is rejected before anything is stored, so a half-filled session is
        // never saved.
        if (data.token.isNullOrBlank()) {
            throw ApiException("Сервер не выдал токен входа")
        }
        // A missing name is stored as an empty string; the tenant id decides how Session.post
        // routes all later requests.
        store.saveLogin(data.token, data.name ?: "", data.id, tenant.id)
        return data
    }

    /**
     * Goes through authed, so an expired token here triggers the AuthEvents.expired signal.
     */
    suspend fun me(): MeResult = ApiClient.gson.fromJson(authed { s, t ->
        s.post("core", mapOf("action" to "me"), t)
    }, MeResult::class.java)

    suspend fun logout() {
        val s = store.session.first()
        // Server calls happen only when a token exists. Both use s.post directly rather than
        // authed, so a 401 here emits no expired event.
        if (s.token != null) {
            // The push token is unregistered before logout, while the session token is still valid
            // on the server; a null or blank stored push token skips this call.
            store.pushToken()?.takeIf { it.isNotBlank() }?.let { token ->
                runCatching {
                    s.post("core", mapOf("action" to "push-unregister", "token" to token), s.token)
                }
            }
            // Failures of either call are swallowed by runCatching, so the local clear below still
            // runs after a network error.
            runCatching { s.post("core", mapOf("action" to "logout"), s.token) }
        }
        store.clear()
    }

    suspend fun syncPushToken(token: String) {
        // Saved locally before registering, so logout can unregister it later even if registration
        // fails now.
        store.savePushToken(token)
        // Errors are ignored, including the no-token 401 from authed when the user is not logged
        // in.
        runCatching { registerPushToken(token) }
    }

    /**
     * The platform is always sent as android.
     */
    suspend fun registerPushToken(token: String): JsonObject = authed { s, t ->
        s.post(
            "core",
            mapOf("action" to "push-register", "token" to token, "platform" to "android"),
            t,
        )
    }

    suspend fun unregisterPushToken(token: String): JsonObject = authed { s, t ->
        s.post("core", mapOf("action" to "push-unregister", "token" to token), t)
    }

    // ── Кабинет ──
    suspend fun dashboard(): Dashboard = ApiClient.gson.fromJson(authed { s, t ->
        s.post("cabinet", mapOf("action" to "get_dashboard"), t)
    }, Dashboard::class.java)

    // ── ПДД ──
    suspend fun pddCategories(): List<PddCategory> {
        // Sent without authed, so it works with a null token; a missing categories list is
        // returned as empty.
        val s = store.session.first()
        val r = s.post("pdd", mapOf("action" to "get_categories"), s.token)
        return ApiClient.gson.fromJson(r, CategoriesResponse::class.java).categories ?: emptyList()
    }

    suspend fun pddTopics(categoryId: Int? = null): List<PddTopic> {
        val s = store.session.first()
        val body = mutableMapOf<String, Any?>("action" to "get_topics")
        // Only a positive id is sent; null, zero or a negative value requests topics without a
        // category filter.
        if (categoryId != null && categoryId > 0) body["category_id"] = categoryId
        val r = s.post("pdd", body, s.token)
        return ApiClient.gson.fromJson(r, TopicsResponse::class.java).topics ?: emptyList()
    }

    suspend fun pddTopic(topicId: Int): PddTopic {
        val s = store.session.first()
        val r = s.post("pdd", mapOf("action" to "get_topic", "topic_id" to topicId), s.token)
        // A reply without a topic is turned into an ApiException instead of returning null.
        return ApiClient.gson.fromJson(r, TopicResponse::class.java).topic
            ?: throw ApiException("Тема не найдена")
    }

    suspend fun markTopicRead(topicId: Int): JsonObject = authed { s, t ->
        s.post("pdd", mapOf("action" to "mark_topic_read", "topic_id" to topicId), t)
    }

    /**
     * The body is built inside the authed block, so nothing is assembled when there is no token.
     */
    suspend fun startTest(type: String, topicId: Int? = null, categoryId: Int? = null, count: Int? = null): StartTestResponse {
        val r = authed { s, t ->
            val body = mutableMapOf<String, Any?>("action" to "start_test", "test_type" to type)
            // Zero or negative ids and counts are left out of the body, leaving those choices to
            // the server.
            if (topicId != null && topicId > 0) body["topic_id"] = topicId
            if (categoryId != null && categoryId > 0) body["category_id"] = categoryId
            if (count != null && count > 0) body["count"] = count
            s.post("pdd", body, t)
        }
        return ApiClient.gson.fromJson(r, StartTestResponse::class.java)
    }

    /**
     * The exclude ids are sent as a JSON array alongside the single answer.
     */
    suspend fun answerQuestion(
        sessionId: Int,
        questionId: Int,
        selectedIndex: Int,
        exclude: List<Int>,
    ): LiveAnswerResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post(
            "pdd",
            mapOf(
                "action" to "answer_question",
                "session_id" to sessionId,
                "question_id" to questionId,
                "selected_index" to selectedIndex,
                "exclude" to exclude,
            ),
            t,
        )
    }, LiveAnswerResponse::class.java)

    /**
     * timeOver defaults to false; pass true when the test ends because its time ran out.
     */
    suspend fun finishTest(sessionId: Int, timeOver: Boolean = false): SubmitTestResponse =
        ApiClient.gson.fromJson(authed { s, t ->
            s.post(
                "pdd",
                mapOf(
                    "action" to "finish_test",
                    "session_id" to sessionId,
                    "time_over" to timeOver,
                ),
                t,
            )
        }, SubmitTestResponse::class.java)

    suspend fun quizAnswer(questionId: Int, selectedIndex: Int): QuizAnswerResponse =
        ApiClient.gson.fromJson(authed { s, t ->
            s.post(
                "pdd",
                mapOf(
                    "action" to "quiz_answer",
                    "question_id" to questionId,
                    "selected_index" to selectedIndex,
                ),
                t,
            )
        }, QuizAnswerResponse::class.java)

    /**
     * Asks for count more questions, 5 by default, and passes the ids already shown as exclude.
     */
    suspend fun addQuestions(sessionId: Int, exclude: List<Int>, count: Int = 5): AddQuestionsResponse =
        ApiClient.gson.fromJson(authed { s, t ->
            s.post(
                "pdd",
                mapOf("action" to "add_questions", "session_id" to sessionId, "exclude" to exclude, "count" to count),
                t,
            )
        }, AddQuestionsResponse::class.java)

    /**
     * Отправляет все ответы теста одним запросом: { action:"submit_test", session_id, answers:[{question_id, selected_index}] }
     * The keys of answers are question ids. An unanswered question is sent as -1. For example,
     * questions [id 17, id 42] with answers {42: 3} gives [{17, -1}, {42, 3}].
     */
    suspend fun submitTest(sessionId: Int, questions: List<TestQuestion>, answers: Map<Int, Int?>): SubmitTestResponse {
        // Only the given questions are sent, in their order; an answer keyed by an id not in
        // questions is dropped, and a key mapped to null is sent as -1 like a missing one.
        val r = authed { s, t ->
            val payload = questions.map { q ->
                mapOf("question_id" to q.id, "selected_index" to (answers[q.id] ?: -1))
            }
            s.post("pdd", mapOf("action" to "submit_test", "session_id" to sessionId, "answers" to payload), t)
        }
        return ApiClient.gson.fromJson(r, SubmitTestResponse::class.java)
    }

    suspend fun results(): ResultsResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("pdd", mapOf("action" to "get_results"), t)
    }, ResultsResponse::class.java)

    suspend fun resultDetail(sessionId: Int): ResultDetailResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("pdd", mapOf("action" to "get_result_detail", "session_id" to sessionId), t)
    }, ResultDetailResponse::class.java)

    suspend fun mistakes(): MistakesResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("pdd", mapOf("action" to "get_mistakes"), t)
    }, MistakesResponse::class.java)

    suspend fun progress(): ProgressResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("pdd", mapOf("action" to "get_progress"), t)
    }, ProgressResponse::class.java)

    // ── Сдача на права ──
    suspend fun routes(): List<ExamRoute> {
        // Like the PDD catalogue calls, this skips authed and may send a null token; a missing
        // routes list becomes empty.
        val s = store.session.first()
        val r = s.post("route", mapOf("action" to "get_routes"), s.token)
        return ApiClient.gson.fromJson(r, RoutesResponse::class.java).routes ?: emptyList()
    }

    suspend fun route(routeId: Int): RouteResponse {
        val s = store.session.first()
        // The whole reply is decoded without a null check, unlike pddTopic.
        val r = s.post("route", mapOf("action" to "get_route", "route_id" to routeId), s.token)
        return ApiClient.gson.fromJson(r, RouteResponse::class.java)
    }

    /**
     * The point id is sent under the key route_point_id.
     */
    suspend fun markPointStudied(pointId: Int): JsonObject = authed { s, t ->
        s.post("route", mapOf("action" to "mark_point_studied", "route_point_id" to pointId), t)
    }

    // ── Уведомления ──
    suspend fun notifications(): NotificationsResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("cabinet", mapOf("action" to "get_notifications"), t)
    }, NotificationsResponse::class.java)

    /**
     * The id is sent as given; the reply is returned as raw JSON.
     */
    suspend fun markNotificationRead(id: Int): JsonObject = authed { s, t ->
        s.post("cabinet", mapOf("action" to "mark_notification_read", "id" to id), t)
    }

    // ── Профиль ──
    suspend fun profile(): ProfileResponse = ApiClient.gson.fromJson(authed { s, t ->
        s.post("cabinet", mapOf("action" to "get_profile"), t)
    }, ProfileResponse::class.java)

    suspend fun updateProfile(name: String): JsonObject {
        val r = authed { s, t ->
            s.post("cabinet", mapOf("action" to "update_profile", "name" to name), t)
        }
        // The local name is updated only after the server call succeeds; if authed throws, the
        // stored name stays as it was.
        store.saveName(name)
        return r
    }

    /**
     * Both passwords are sent exactly as given, without trimming.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): JsonObject = authed { s, t ->
        s.post(
            "cabinet",
            mapOf(
                "action" to "change_password",
                "old_password" to oldPassword,
                "new_password" to newPassword,
            ),
            t,
        )
    }

    // ── AI ──
    suspend fun chat(message: String, history: List<Pair<String, String>>, studentId: Int?, studentName: String?): ChatResponse {
        // Sent without authed, so a missing token does not fail early and a 401 does not emit
        // expired.
        val s = store.session.first()
        val body = mapOf(
            "action" to "chat",
            "message" to message,
            "history" to history.map { (role, text) -> mapOf("role" to role, "text" to text) },
            "student_id" to studentId,
            "student_name" to studentName,
        )
        val r = s.post("ai", body, s.token)
        return ApiClient.gson.fromJson(r, ChatResponse::class.java)
    }

    /** POST с учётом тенанта: для Кургана — по полному URL модуля,
     *  иначе — через базовый адрес сессии. */
    private suspend fun Session.post(module: String, body: Map<String, Any?>, token: String? = null): JsonObject =
        if (tenant == Tenant.KURGAN) {
            // Kurgan sessions ignore baseUrl and post to the module's full URL.
            ApiClient.postUrl(KurganApi.url(module), body, token)
        } else {
            // Every other tenant posts through the session base URL with the module name.
            ApiClient.post(baseUrl, module, body, token)
        }
}

/** Нормализация медиа-URL: относительный путь приклеивается к базе, абсолютный возвращается как есть. */
fun absoluteUrl(raw: String?, baseUrl: String): String? {
    // A null, empty or whitespace-only value gives null instead of a URL.
    if (raw.isNullOrBlank()) return null
    val s = raw.trim()
    return if (s.startsWith("http://") || s.startsWith("https://")) s
    else baseUrl.trimEnd('/') + "/" + s.trimStart('/')
}
