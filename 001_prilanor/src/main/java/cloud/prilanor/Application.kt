/*
 * Starts a Netty server and wires one module to a single Mongo database named prilanor, which
 * holds users, credentials and sessions. Bodies are JSON, session contents live in Mongo behind
 * the cookie, and requests then reach the user routes.
 */
package cloud.prilanor

import cloud.prilanor.core.models.User
import cloud.prilanor.core.models.UserCredentials
import cloud.prilanor.data.UserSession

import io.ktor.application.Application
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.auth.session
import io.ktor.features.ContentNegotiation
import io.ktor.routing.routing
import io.ktor.serialization.json
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.sessions.Sessions
import io.ktor.sessions.cookie

import org.litote.kmongo.coroutine.coroutine
import org.litote.kmongo.reactivestreams.KMongo

fun main() {
    // PORT must parse as an integer if set, because toInt throws on anything else and start-up
    // fails.
    embeddedServer(Netty, port = System.getenv("PORT")?.toInt() ?: 8080) { module() }.start(wait = true)
}

/**
 * Tests can pass their own server's URL here; the environment value and the local default apply
 * only when the argument is omitted.
 */
fun Application.module(mongoUrl: String = System.getenv("MONGO_URL") ?: "mongodb://127.0.0.1:27017") {
    val database = KMongo.createClient(mongoUrl).coroutine.getDatabase("prilanor")
    val users = database.getCollection<User>("users")
    val credentialsDb = database.getCollection<UserCredentials>("credentials")
    val sessions = database.getCollection<SessionData>("sessions")

    install(ContentNegotiation) { json() }
    install(Sessions) { cookie<UserSession>("provider_admin_session", MongoSessionStorage(sessions)) }
    // validate hands back the session unchanged, so any cookie whose session was found and decoded
    // counts as authenticated.
    install(Authentication) { session<UserSession>("provider_admin_session") { validate { it } } }
    routing { addUserRoutes(users, credentialsDb) }
}
