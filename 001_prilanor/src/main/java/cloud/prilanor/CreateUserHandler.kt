/*
 * Handles a user-registration request as a Ktor pipeline handler. It reads a CreateUserBody,
 * validates username, password and email, and rejects a name or email already present in the users
 * collection. It then hashes the password with BCrypt and stores credentials and user in two
 * collections. Validation and duplicate failures return early with a Failed response carrying
 * per-field errors, and a MongoException during the inserts yields 500. On success it may open a
 * UserSession, then responds with the new user and its permissions.
 */
package cloud.prilanor

import cloud.prilanor.core.models.CreateUserBody
import cloud.prilanor.core.models.CreateUserResponse.EmailError
import cloud.prilanor.core.models.CreateUserResponse.Failed
import cloud.prilanor.core.models.CreateUserResponse.PasswordError
import cloud.prilanor.core.models.CreateUserResponse.Success
import cloud.prilanor.core.models.CreateUserResponse.UsernameError
import cloud.prilanor.core.models.Permission
import cloud.prilanor.core.models.User
import cloud.prilanor.core.models.UserCredentials
import cloud.prilanor.data.UserSession

import com.mongodb.MongoException

import io.ktor.application.ApplicationCall
import io.ktor.application.log
import io.ktor.http.HttpStatusCode
import io.ktor.request.receiveOrNull
import io.ktor.response.respond
import io.ktor.sessions.get
import io.ktor.sessions.sessions
import io.ktor.sessions.set
import io.ktor.util.pipeline.PipelineContext

import java.security.SecureRandom

import org.bouncycastle.crypto.generators.BCrypt
import org.bson.types.ObjectId
import org.litote.kmongo.coroutine.CoroutineCollection
import org.litote.kmongo.eq

// Registers a new user: validates the body, rejects duplicates, then stores the user and its credentials.
internal class CreateUserHandler(
    private val users: CoroutineCollection<User>,
    private val credentialsDb: CoroutineCollection<UserCredentials>
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {

    override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        // receiveOrNull gives null when the body cannot be read as a CreateUserBody, and that is
        // answered with 422 before any check runs.
        val body = pipeline.context.receiveOrNull<CreateUserBody>()
        if (body == null) {
            pipeline.context.respond(HttpStatusCode.UnprocessableEntity)
            return
        }

        // A session is created unless the caller explicitly passes createSession=false
        val createSession = pipeline.context.parameters["createSession"]?.toBoolean() ?: true

        // Each when stops at its first matching rule, so a field reports one error; a 3-character
        // username gives TOO_SHORT, not TOO_LONG.
        val usernameError = when {
            body.username.isBlank() -> UsernameError.BLANK
            body.username.length < 4 -> UsernameError.TOO_SHORT
            body.username.length > 12 -> UsernameError.TOO_LONG
            else -> null
        }
        val passwordError = when {
            body.password.isBlank() -> PasswordError.BLANK
            body.password.length < 6 -> PasswordError.TOO_SHORT
            body.password.length > 64 -> PasswordError.TOO_LONG
            // The 64-character cap still lets multibyte text through, while BCrypt accepts at most
            // 72 bytes; 30 three-byte characters are 90 UTF-8 bytes and give TOO_LONG here.
            body.password.toByteArray().size > 72 -> PasswordError.TOO_LONG
            else -> null
        }
        val emailError = when {
            body.email.isBlank() -> EmailError.INVALID
            else -> null
        }

        // All three fields are checked before answering, so one Failed response reports every
        // field's error together.
        if (usernameError != null || passwordError != null || emailError != null) {
            pipeline.context.respond(Failed(usernameError, passwordError, emailError))
            return
        }

        val adjustedUsername = body.username.lowercase()
        val adjustedEmail = body.email.lowercase()

        // Lookups compare lowercased values, so "Alice" is rejected when "alice" is already
        // stored.
        if (users.findOne(UserUsernameProperty eq adjustedUsername) != null) {
            pipeline.context.respond(Failed(UsernameError.ALREADY_EXISTS, null, null))
            return
        }
        if (users.findOne(UserEmailProperty eq adjustedEmail) != null) {
            pipeline.context.respond(Failed(null, null, EmailError.ALREADY_EXISTS))
            return
        }

        try {
            val permissions = setOf(Permission.Global)
            // Both the lowercased and the submitted username are stored, along with the lowercased
            // email.
            val user = User(ObjectId.get().toString(), adjustedUsername, body.username, adjustedEmail)
            // BCrypt.generate requires a 16-byte salt, and cost 10 means 2^10 key-expansion
            // rounds.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val credentials = UserCredentials(
                user.id,
                BCrypt.generate(body.password.toByteArray(), salt, 10).toUtf8Hex(),
                salt.toUtf8Hex(),
                permissions
            )

            // The credentials are inserted before the user, so a failure on either insert leaves
            // no user without credentials.
            credentialsDb.insertOne(credentials)
            users.insertOne(user)

            if (createSession) {
                // An existing session is left unchanged, and the response is Success either way.
                if (pipeline.context.sessions.get<UserSession>() == null) {
                    pipeline.context.sessions.set(UserSession(user.id, credentials.permissions))
                }
            }
            pipeline.context.respond(Success(user, credentials.permissions))
        } catch (e: MongoException) {
            pipeline.context.application.log.error("Failed to insert new user", e)
            pipeline.context.respond(HttpStatusCode.InternalServerError)
        }
    }
}
