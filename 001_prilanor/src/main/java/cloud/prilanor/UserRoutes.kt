/*
 * Mounts the user endpoints under /users: a POST creates a user, and /users/session goes to its
 * own route builder.
 */
package cloud.prilanor

import cloud.prilanor.core.models.User
import cloud.prilanor.core.models.UserCredentials

import io.ktor.routing.Route
import io.ktor.routing.post
import io.ktor.routing.route

import org.litote.kmongo.coroutine.CoroutineCollection

fun Route.addUserRoutes(users: CoroutineCollection<User>, credentialsDb: CoroutineCollection<UserCredentials>) {
    route("/users") {
        post(CreateUserHandler(users, credentialsDb))
        // Both handlers share the same two collections.
        route("/session", AuthenticatedSessionRoute(users, credentialsDb))
    }
}
