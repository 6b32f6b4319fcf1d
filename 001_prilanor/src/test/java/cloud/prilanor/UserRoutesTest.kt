/*
 * Integration tests that run the full module against an in-memory MongoDB, built fresh for each
 * test instance and shut down after every test. Helpers build JSON bodies, post them, decode typed
 * responses and pull the session cookie out of Set-Cookie. Together the tests fix case folding of
 * usernames and emails, combined validation errors, when registration sets or keeps a session, and
 * each login outcome.
 */
package cloud.prilanor

import cloud.prilanor.core.models.CreateSessionResponse
import cloud.prilanor.core.models.CreateSessionResponse.SessionError
import cloud.prilanor.core.models.CreateUserResponse
import cloud.prilanor.core.models.CreateUserResponse.EmailError
import cloud.prilanor.core.models.CreateUserResponse.PasswordError
import cloud.prilanor.core.models.CreateUserResponse.UsernameError
import cloud.prilanor.core.models.Permission

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.testing.TestApplicationEngine
import io.ktor.server.testing.TestApplicationResponse
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

import org.litote.kmongo.coroutine.coroutine
import org.litote.kmongo.reactivestreams.KMongo

class UserRoutesTest {
    private val mongo = MongoServer(MemoryBackend())
    /**
     * bind() with no arguments lets the server pick its port, and the URL is built from whatever
     * port it returns.
     */
    private val mongoUrl = "mongodb://127.0.0.1:${mongo.bind().port}"

    @AfterTest
    fun stopMongo() = mongo.shutdownNow()

    /**
     * Passing mongoUrl overrides the MONGO_URL default, so the app talks only to this test's
     * in-memory server.
     */
    private fun test(block: TestApplicationEngine.() -> Unit) = withTestApplication({ module(mongoUrl) }, block)

    private fun TestApplicationEngine.post(path: String, body: String, cookie: String? = null) =
        handleRequest(HttpMethod.Post, path) {
            addHeader(HttpHeaders.ContentType, "application/json")
            // The Cookie header is added only when one is given; callers pass the name=value pair
            // that sessionCookie returns.
            cookie?.let { addHeader(HttpHeaders.Cookie, it) }
            setBody(body)
        }.response

    private fun newUser(username: String, email: String = "$username@example.com", password: String = "secret12") =
        """{"username":"$username","password":"$password","email":"$email"}"""

    private fun login(username: String, password: String) = """{"username":"$username","password":"$password"}"""

    /**
     * content!! throws if the response has no body.
     */
    private fun <T> TestApplicationResponse.body(strategy: DeserializationStrategy<T>) =
        Json.decodeFromString(strategy, content!!)

    /**
     * Only the first Set-Cookie value is read, e.g. "provider_admin_session=abc; Path=/" becomes
     * "provider_admin_session=abc"; any other cookie name or no header gives null.
     */
    private fun TestApplicationResponse.sessionCookie() =
        headers[HttpHeaders.SetCookie]?.takeIf { it.startsWith("provider_admin_session=") }?.substringBefore(';')

    @Test
    fun registerValidatesAndRejectsDuplicates() = test {
        val created = post("/users", newUser("Alice", "Alice@Example.com"))
        val user = created.body(CreateUserResponse.Success.serializer()).user
        // Username and email come back lowercased, while displayName keeps the spelling that was
        // sent.
        assertEquals("alice" to "alice@example.com", user.username to user.email)
        assertEquals("Alice", user.displayName)
        assertNotNull(created.sessionCookie())

        val failed = CreateUserResponse.Failed.serializer()
        // "ALICE" folds to an existing username, so only the username error is set even though the
        // email is new.
        assertEquals(
            CreateUserResponse.Failed(UsernameError.ALREADY_EXISTS, null, null),
            post("/users", newUser("ALICE", "other@example.com")).body(failed)
        )
        assertEquals(
            CreateUserResponse.Failed(null, null, EmailError.ALREADY_EXISTS),
            post("/users", newUser("Carol", "alice@EXAMPLE.com")).body(failed)
        )
        // Username "abc" is too short, the password of 65 x characters is too long and the email "
        // " is invalid, and all three errors come back together.
        assertEquals(
            CreateUserResponse.Failed(UsernameError.TOO_SHORT, PasswordError.TOO_LONG, EmailError.INVALID),
            post("/users", newUser("abc", " ", "x".repeat(65))).body(failed)
        )
    }

    @Test
    fun registerSetsSessionOnlyWhenAskedAndNoneExists() = test {
        // createSession=false suppresses the cookie even for a successful registration.
        assertNull(post("/users?createSession=false", newUser("Dave")).sessionCookie())

        val erin = post("/users", newUser("Erin"))
        val cookie = assertNotNull(erin.sessionCookie())
        // Frank registers while Erin's cookie is sent.
        val frank = post("/users", newUser("Frank"), cookie).body(CreateUserResponse.Success.serializer()).user
        // A separate client reads the stored session document straight from the same in-memory
        // server, keyed by the cookie value.
        val sessions = KMongo.createClient(mongoUrl).coroutine.getDatabase("prilanor").getCollection<SessionData>("sessions")
        val stored = runBlocking { sessions.findOneById(cookie.substringAfter('=')) }!!.data
        val erinId = erin.body(CreateUserResponse.Success.serializer()).user.id
        // stored is the serialized session text, so these are substring checks: Erin's session is
        // kept and not replaced by Frank.
        assertTrue(erinId in stored && frank.id !in stored, stored)
    }

    @Test
    fun logInChecksUsernameAndPassword() = test {
        post("/users", newUser("Grace"))

        // "GRACE" logs in because usernames are case-folded.
        val success = post("/users/session", login("GRACE", "secret12"))
        assertEquals(setOf(Permission.Global), success.body(CreateSessionResponse.Success.serializer()).permissions)
        assertNotNull(success.sessionCookie())

        val failed = CreateSessionResponse.Failed.serializer()
        // Username "abc" is too short to be valid, so it reports USERNAME_INVALID and not
        // USERNAME_NOT_FOUND.
        mapOf(
            login("grace", "wrong-password") to SessionError.PASSWORD_INCORRECT,
            login("nobody", "secret12") to SessionError.USERNAME_NOT_FOUND,
            login("abc", "secret12") to SessionError.USERNAME_INVALID
        ).forEach { (body, error) ->
            val response = post("/users/session", body)
            // Each failure yields exactly one error and sets no cookie.
            assertEquals(CreateSessionResponse.Failed(setOf(error)), response.body(failed))
            assertNull(response.sessionCookie())
        }
    }
}
