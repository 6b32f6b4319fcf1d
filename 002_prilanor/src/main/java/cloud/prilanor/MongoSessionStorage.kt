/*
 * Stores Ktor session payloads in a Mongo collection. write drains the provider's channel into
 * bytes and saves them as text under the session id, read loads that text back as a channel for
 * the consumer, and invalidate deletes it.
 */
package cloud.prilanor

import io.ktor.sessions.SessionStorage
import io.ktor.util.cio.toByteArray
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.litote.kmongo.coroutine.CoroutineCollection

/**
 * Keeps each session as one SessionData document, its id under _id.
 */
class MongoSessionStorage(private val sessions: CoroutineCollection<SessionData>) : SessionStorage {
  override suspend fun write(id: String, provider: suspend (ByteWriteChannel) -> Unit) {
    val data = coroutineScope {
      // toByteArray reads until the channel closes, which happens when provider returns, and
      // coroutineScope waits for that writer coroutine.
      writer(Dispatchers.Unconfined, autoFlush = true) { provider(channel) }.channel.toByteArray()
    }
    // save replaces any document with the same id, so rewriting a session overwrites it.
    sessions.save(SessionData(id, data.decodeToString()))
  }

  override suspend fun invalidate(id: String) {
    sessions.deleteOneById(id)
  }

  override suspend fun <R> read(id: String, consumer: suspend (ByteReadChannel) -> R): R {
    // An unknown or deleted id throws here instead of returning a value.
    val session = sessions.findOneById(id) ?: throw NoSuchElementException("Session $id not found")
    return consumer(ByteReadChannel(session.data))
  }
}
