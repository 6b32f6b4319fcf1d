/*
 * Handles a POST login request. It reads a username and password, checks their lengths, and finds
 * the user by lowercased name. It then loads that user's credentials record and compares a BCrypt
 * hash of the submitted password with the stored hash. On a match it stores a UserSession with the
 * user id and permissions and replies with the user. Bad input, an unknown user or a wrong
 * password stops the handler with a single-error Failed response. The class is a function applied
 * to a Route.
 */
package cloud.prilanor

import cloud.prilanor.core.models.CreateSessionBody
import cloud.prilanor.core.models.CreateSessionResponse
import cloud.prilanor.core.models.User
import cloud.prilanor.core.models.UserCredentials
import cloud.prilanor.data.UserSession

import io.ktor.application.call
import io.ktor.auth.authenticate
import io.ktor.http.HttpStatusCode
import io.ktor.request.receiveOrNull
import io.ktor.response.respond
import io.ktor.routing.Route
import io.ktor.routing.post
import io.ktor.sessions.sessions
import io.ktor.sessions.set

import java.util.Locale

import org.bouncycastle.crypto.generators.BCrypt
import org.litote.kmongo.coroutine.CoroutineCollection
import org.litote.kmongo.eq

internal class AuthenticatedSessionRoute(
    private val users: CoroutineCollection<User>,
    private val credentialsDb: CoroutineCollection<UserCredentials>,
) : (Route) -> Unit {
    override fun invoke(route: Route) {
        // Authentication is optional, so the handler runs whether or not a
        // "provider_admin_session" principal is present, and it never reads one.
        route.authenticate("provider_admin_session", optional = true) {
            post {
                // A body that cannot be read as CreateSessionBody gets a bare 422 with no error
                // set.
                val body = call.receiveOrNull<CreateSessionBody>() ?: run {
                    call.respond(HttpStatusCode.UnprocessableEntity)
                    return@post
                }

                if (body.username.isBlank() || body.username.length !in 4..12){
                    call.respond(
                        CreateSessionResponse.Failed(
                            setOf(CreateSessionResponse.SessionError.USERNAME_INVALID)
                        )
                    )
                    return@post
                }
                // The search uses the lowercased name, so "Alice" looks for "alice", and a
                // mixed-case stored username would never match.
                val searchUsername = body.username.lowercase(Locale.ROOT)

                // BCrypt accepts at most 72 password bytes, and 64 characters can exceed that in
                // UTF-8. For example, 30 three-byte characters pass the length check but make 90
                // bytes, so the byte check is needed separately.
                if (body.password.isBlank() || body.password.length !in 6..64 || body.password.toByteArray(Charsets.UTF_8).size > 72){
                    call.respond(
                        CreateSessionResponse.Failed(
                            setOf(CreateSessionResponse.SessionError.PASSWORD_INVALID)
                        )
                    )
                    return@post
                }

                val user = users.findOne(User::username eq searchUsername) ?: run {
                    call.respond(
                        CreateSessionResponse.Failed(
                            setOf(CreateSessionResponse.SessionError.USERNAME_NOT_FOUND)
                        )
                    )
                    return@post
                }

                // A user with no credentials record is treated as a server fault, not a login
                // failure.
                val credentials = credentialsDb.findOne(UserCredentialsIdProperty eq user.id) ?: run {
                    call.respond(HttpStatusCode.InternalServerError)
                    return@post
                }

                // Hash the submitted password with the stored salt to compare against the stored hash
                val salt = credentials.salt.utf8HexToBytes()
                val passwordBytes = body.password.toByteArray(Charsets.UTF_8)
                // The cost of 10 must match the cost used when the stored hash was made, or a
                // correct password yields a different hash.
                val passwordHash = BCrypt.generate(
                    passwordBytes,
                    salt,
                    10
                )

                val hashedPassword = passwordHash.toUtf8Hex()

                if (hashedPassword != credentials.password) {
                    call.respond(
                        CreateSessionResponse.Failed(
                            setOf(CreateSessionResponse.SessionError.PASSWORD_INCORRECT)
                        )
                    )
                    return@post
                }

                // The session is set only after the password matches, so a failed attempt leaves
                // any existing session unchanged.
                call.sessions.set(UserSession(user.id, credentials.permissions))

                call.respond(
                    CreateSessionResponse.Success(
                        user,
                        credentials.permissions
                    )
                )
            }
        }
    }
}
