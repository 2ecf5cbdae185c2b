/*
 * Sends JSON POST requests to the backend and returns the reply as a Gson JsonObject, turning
 * every failure into ApiException. post turns a user-entered base into an origin, appends the
 * module query and hands off to postUrl. postUrl serializes the map with the shared gson, runs the
 * blocking OkHttp call on the IO dispatcher and parses the body. The same gson instance backs the
 * decode extension, so callers can turn a returned object into a typed model.
 */
package ru.ralbevel.student.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

const val DEFAULT_BASE_URL = "http://student-api.example"

/** Распарсить ответ в тип [T] (Gson). */
inline fun <reified T> JsonObject.decode(): T = ApiClient.gson.fromJson(this, T::class.java)

object ApiClient {

    val gson: Gson = GsonBuilder().create()

    /** Превращает базу вида "http://host" в понятный origin. Пусто → дефолт. */
    fun normalizeBase(raw: String): String {
        val s = raw.trim().trimEnd('/')
        if (s.isEmpty()) return DEFAULT_BASE_URL
        var r = if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
        // Снимаем случайно вставленный хвост "/api/index.php" или "/api"
        r = r.removeSuffix("/api/index.php").removeSuffix("/api").trimEnd('/')
        if (r.isEmpty()) return DEFAULT_BASE_URL
        return r
    }

    /**
     * Универсальный POST на module-эндпоинт. [baseUrl] — origin, [module] — параметр module,
     * [token] (если есть) прокидывается заголовком X-Auth-Token.
     * Возвращает распарсенный JSON. На не-2xx / не-JSON бросает [ApiException].
     */
    suspend fun post(baseUrl: String, module: String, body: Map<String, Any?>, token: String? = null): JsonObject {
        val origin = normalizeBase(baseUrl)
        // module is inserted into the query string without URL encoding.
        return postUrl("$origin/api/index.php?module=$module", body, token)
    }

    /** POST на произвольный полный URL. */
    suspend fun postUrl(url: String, body: Map<String, Any?>, token: String? = null): JsonObject = withContext(Dispatchers.IO) {
        val payload = gson.toJson(body)
        val builder = Request.Builder()
            .url(url)
            .post(payload.toRequestBody(JSON_TYPE))
            .header("Accept", "application/json")
            .apply { if (!token.isNullOrBlank()) header("X-Auth-Token", token) }

        try {
            http.newCall(builder.build()).execute().use { resp ->
                val raw = resp.body?.string()
                val json = raw?.let {
                    // Non-JSON bodies, arrays and primitives all become null here instead of
                    // throwing, so the status check below still runs.
                    runCatching { val e = JsonParser.parseString(it); if (e.isJsonObject) e.asJsonObject else null }.getOrNull()
                }
                if (!resp.isSuccessful) {
                    // Prefers the server's non-blank "error" string; otherwise a 401 gets the
                    // session message, which ApiException.isUnauthorized also detects.
                    val msg = json?.get("error")?.takeUnless { it.isJsonNull }?.asString
                        ?.takeUnless { it.isBlank() }
                        ?: if (resp.code == 401) "Сессия истекла. Войдите снова." else "Ошибка сервера (${resp.code})"
                    throw ApiException(msg, resp.code)
                }
                // A 2xx reply without a JSON object body still fails, carrying the real status
                // code.
                json ?: throw ApiException("Сервер вернул неожиданный ответ", resp.code)
            }
        } catch (e: ApiException) {
            // Rethrown as-is so the generic catch below does not replace a server message with the
            // network one; code 0 marks connection failures.
            throw e
        } catch (e: Exception) {
            // Любая сетевая/IO ошибка (DNS, таймаут, обрыв) — понятное сообщение, не трейс.
            throw ApiException("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.", 0)
        }
    }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)         // ретрай на коннект-ошибке
        .build()
}
