// Stand-in for the driving school's API server (Shadrinsk at /api/index.php, Kurgan at /FUNCTION_ID),
// plus the update JSON and the media files. JDK HttpServer + Gson; the work is done in School.kt.
package ru.ralbevel.student.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Data from [dataFile], or else `school-data.json` on the class path, or else in stubs/server. Each instance starts fresh. */
class SchoolServer(private val dataFile: File? = null) {
    /** One API request as the server received it: city is "shadrinsk" or "kurgan". */
    data class LoggedRequest(val city: String, val module: String, val action: String, val token: String?, val body: JsonObject)

    val requests: MutableList<LoggedRequest> = CopyOnWriteArrayList()

    /** The whole update JSON served at [updateUrl]; [setUpdate] writes the usual form. */
    @Volatile var updateJson: String = ""

    private val gson = GsonBuilder().create()
    private val school = School(JsonParser.parseString(String(resource("school-data.json"), Charsets.UTF_8)).asJsonObject)
    private val failures = HashMap<String, Pair<Int, Int>>()
    private val delays = HashMap<String, Long>()
    private lateinit var http: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    /** The value for the app's system property `kurgan.api.host`. */
    val kurganHost: String get() = baseUrl
    /** The value for the app's system property `update.url`. */
    val updateUrl: String get() = "$baseUrl/android-api.json"

    init { setUpdate(20) }

    fun start(port: Int = 0): SchoolServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        // Requests are served side by side, so a delayed answer lets later ones overtake it.
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** The next [times] requests with this action answer [code] with an error. */
    fun failNext(action: String, code: Int = 500, times: Int = 1) = synchronized(failures) { failures[action] = code to times }

    /** The next request with this action is answered [ms] later. */
    fun delayNext(action: String, ms: Long) = synchronized(delays) { delays[action] = ms }

    fun setUpdate(latestVersionCode: Int, minVersionCode: Int = 0, latestVersion: String = "1.$latestVersionCode",
                  message: String = "Вышла новая версия приложения.") {
        updateJson = gson.toJson(mapOf("android" to mapOf("latest_version_code" to latestVersionCode,
            "min_version_code" to minVersionCode, "latest_version" to latestVersion,
            "update_url" to "https://www.rustore.ru/catalog/app/ru.ralbevel.student", "message" to message)))
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/index.php" -> api(ex, "shadrinsk")
            path == "/FUNCTION_ID" -> api(ex, "kurgan")
            path == "/android-api.json" -> send(ex, 200, updateJson.toByteArray(), "application/json; charset=utf-8")
            path.matches(Regex("/media/[\\w.-]+")) -> runCatching { resource(path.drop(1)) }.fold(
                { send(ex, 200, it, if (path.endsWith(".mp4")) "video/mp4" else "image/png") },
                { send(ex, 404, "{\"error\":\"Файл не найден\"}".toByteArray(), "application/json; charset=utf-8") })
            else -> json(ex, 404, mapOf("error" to "Не найдено"))
        }
    }

    private fun api(ex: HttpExchange, city: String) {
        val module = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "module" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        val body = runCatching { JsonParser.parseString(String(ex.requestBody.readBytes(), Charsets.UTF_8)).asJsonObject }
            .getOrElse { return json(ex, 400, mapOf("error" to "Некорректный запрос")) }
        val action = body.get("action")?.asString.orEmpty()
        val token = ex.requestHeaders.getFirst("X-Auth-Token")
        requests += LoggedRequest(city, module, action, token, body)
        synchronized(delays) { delays.remove(action) }?.let(Thread::sleep)
        val fail = synchronized(failures) {
            failures[action]?.also { (code, n) -> if (n > 1) failures[action] = code to n - 1 else failures.remove(action) }
        }
        if (fail != null) return json(ex, fail.first, mapOf("error" to "Сервер временно недоступен"))
        try {
            json(ex, 200, synchronized(school) { school.handle(city, module, action, token, body) })
        } catch (e: School.ApiError) {
            json(ex, e.code, mapOf("error" to e.message))
        } catch (e: Exception) {
            json(ex, 400, mapOf("error" to "Некорректный запрос: $e"))
        }
    }

    private fun json(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun resource(name: String): ByteArray =
        dataFile?.let { File(it.absoluteFile.parentFile, name).readBytes() }
            ?: SchoolServer::class.java.classLoader.getResourceAsStream(name)?.use { it.readBytes() }
            ?: File("stubs/server", name).readBytes()
}

/** Starts the stand-in on a free loopback port (or the port given) and prints its addresses. */
fun main(args: Array<String>) {
    val server = SchoolServer().start(args.firstOrNull()?.toInt() ?: 0)
    println(server.baseUrl)
    println("kurgan.api.host=${server.kurganHost}")
    println("update.url=${server.updateUrl}")
}
