/*
 * Tests StudentRepository against two MockWebServer instances: the base URL server and a second
 * one chosen through the kurgan.api.host system property. Setup resets the SessionStore, including
 * its tenant, so each test starts logged out on the first city. The tests cover login fallback
 * between the servers, error messages, token rules, request bodies and what logout keeps. Requests
 * are read back with takeRequest in the order they were sent.
 */
package ru.ralbevel.student.data

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralbevel.student.data.api.ApiException
import ru.ralbevel.student.data.api.AuthEvents
import ru.ralbevel.student.data.model.TestQuestion

/** The repository's rules against two local servers: the first city's and the second's (KurganApi). */
@RunWith(RobolectricTestRunner::class)
class StudentRepositoryTest {
    private val first = MockWebServer()
    private val second = MockWebServer()
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val repo = StudentRepository(store)

    @Before
    fun setUp() = runBlocking {
        first.start(); second.start()
        // The second server's address is given without a trailing slash.
        System.setProperty("kurgan.api.host", second.url("/").toString().trimEnd('/'))
        store.clear()
        store.clearPushToken()
        store.saveLogin("x", "", 0, Tenant.SHADRINSK.id) // the tenant survives clear(): reset it
        store.clear()
        // Setup order: both servers are started before their URLs are read.
        repo.setBaseUrl(first.url("/").toString())
    }

    @After
    fun tearDown() {
        first.shutdown(); second.shutdown()
        System.clearProperty("kurgan.api.host")
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)
    /**
     * Blocks until the next request on that server and parses its body as a JSON object.
     */
    private fun body(server: MockWebServer) = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    private fun loginFails(): ApiException = runBlocking {
        // fail returns nothing, so the added throw makes the try branch end with no value and lets
        // the expression type be ApiException. An AssertionError is not caught by this catch.
        try { repo.login("ivanov", "pw"); fail("login passed"); throw AssertionError() } catch (e: ApiException) { e }
    }

    @Test
    fun loginOnFirstServerStoresTheFirstCity() = runBlocking {
        first.enqueue(json(200, """{"token":"t1","name":"Иван","id":7}"""))
        // The login is sent trimmed, as the body check below shows.
        assertEquals("Иван", repo.login(" ivanov ", "pw").name)
        val sent = first.takeRequest()
        assertEquals("/api/index.php?module=core", sent.path)
        assertEquals("ivanov", JsonParser.parseString(sent.body.readUtf8()).asJsonObject["login"].asString)
        val s = repo.session.first()
        assertEquals(listOf("t1", 7, Tenant.SHADRINSK), listOf(s.token, s.studentId, s.tenant))
        assertEquals(0, second.requestCount)
    }

    @Test
    fun forbiddenAndTooManyStopAtOnce() {
        // 403 and 429 end the login at the first server; the error field becomes the exception
        // message.
        for (code in listOf(403, 429)) {
            first.enqueue(json(code, """{"error":"нельзя $code"}"""))
            val e = loginFails()
            assertEquals(code, e.code)
            assertEquals("нельзя $code", e.message)
        }
        assertEquals(0, second.requestCount)
    }

    @Test
    fun otherFailuresGoToTheSecondServerWhoseCallsFollow() = runBlocking {
        // A 401 from the first server sends the login on to the second, and the session switches
        // to Kurgan.
        first.enqueue(json(401, """{"error":"нет такого"}"""))
        second.enqueue(json(200, """{"token":"k1","name":"Пётр","id":12}"""))
        repo.login("petrov", "pw")
        assertEquals("/FUNCTION_ID?module=core", second.takeRequest().path)
        assertEquals(Tenant.KURGAN, repo.session.first().tenant)
        assertEquals("Курган", repo.session.first().city)

        second.enqueue(json(200, """{"topics":[{"id":3,"title":"Обгон"}]}"""))
        assertEquals("Обгон", repo.pddTopics(5).single().title)
        val sent = second.takeRequest()
        assertEquals("/FUNCTION_ID?module=pdd", sent.path)
        // Later calls go only to the second server with its token in X-Auth-Token; the first saw
        // just the login.
        assertEquals("k1", sent.getHeader("X-Auth-Token"))
        assertEquals(1, first.requestCount)
    }

    @Test
    fun secondServerErrorsBecomeMessages() {
        first.enqueue(json(500, "{}"))
        second.enqueue(json(401, """{"error":"bad"}"""))
        // A 401 from the second server gives a fixed message. A 500 passes its error text through.
        // A 200 without a token fails and stores no session.
        assertEquals("Неверный логин или пароль", loginFails().message)

        first.enqueue(json(500, "{}"))
        second.enqueue(json(500, """{"error":"упал"}"""))
        assertEquals("упал", loginFails().message)

        first.enqueue(json(500, "{}"))
        second.enqueue(json(200, """{"name":"без токена"}"""))
        assertEquals("Сервер не выдал токен входа", loginFails().message)
        assertNull(runBlocking { repo.session.first().token })
    }

    @Test
    fun bothServersUnreachableGiveTheNoConnectionMessage() {
        first.shutdown(); second.shutdown()
        val e = loginFails()
        // When nothing answers, the code is 0 and the message is the no-connection text.
        assertEquals(0, e.code)
        assertEquals("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.", e.message)
    }

    @Test
    fun authedCallsNeedATokenAndA401Expires() = runBlocking {
        // Without a stored token the call fails with 401 before any request is made.
        try { repo.dashboard(); fail() } catch (e: ApiException) { assertEquals(401, e.code) }
        assertEquals(0, first.requestCount)

        store.saveLogin("t1", "Иван", 7)
        first.enqueue(json(401, """{"error":"истёк"}"""))
        // The listener starts before the failing call, and the yield gives it a chance to begin
        // collecting, so the expiry event is awaited rather than missed.
        val expired = async { withTimeout(5_000) { AuthEvents.expired.first() } }
        kotlinx.coroutines.yield()
        try { repo.notifications(); fail() } catch (e: ApiException) { assertEquals("истёк", e.message) }
        expired.await()
        // Ends the block with Unit, so the test method returns nothing as JUnit requires.
        Unit
    }

    @Test
    fun bodiesLeaveOutNonPositiveIdsAndSubmitAnswersByQuestionId() = runBlocking {
        store.saveLogin("t1", "Иван", 7)
        first.enqueue(json(200, """{"session_id":9}"""))
        // A topic id of 0 and a category id of -1 are both left out of the body.
        repo.startTest("topic", topicId = 0, categoryId = -1, count = 20)
        val start = body(first)
        assertEquals(setOf("action", "test_type", "count"), start.keySet())

        first.enqueue(json(200, """{"correct_count":1}"""))
        // Answers follow the question list's order, not the map's, and a null choice is sent as
        // -1.
        repo.submitTest(9, listOf(TestQuestion(id = 17), TestQuestion(id = 42)), mapOf(42 to 3, 17 to null))
        assertEquals(
            """[{"question_id":17,"selected_index":-1},{"question_id":42,"selected_index":3}]""",
            body(first)["answers"].toString(),
        )
    }

    @Test
    fun logoutClearsLoginButKeepsAddressTenantAndPushToken() = runBlocking {
        // A Kurgan session, so every call goes to the second server.
        store.saveLogin("t1", "Пётр", 12, Tenant.KURGAN.id)
        repeat(3) { second.enqueue(json(200, "{}")) } // push-register, push-unregister, logout
        repo.syncPushToken("push-1")
        repo.logout()
        // Skips the push-register request.
        second.takeRequest()
        assertEquals("push-unregister", body(second)["action"].asString)
        assertEquals("logout", body(second)["action"].asString)
        val s = repo.session.first()
        assertTrue(s.token == null && s.name == "" && s.studentId == 0)
        assertEquals(Tenant.KURGAN, s.tenant)
        assertEquals(first.url("/").toString().trimEnd('/'), s.baseUrl)
        // Logout keeps the first server's address, the Kurgan tenant and the push token.
        assertEquals("push-1", store.pushToken())
    }
}
