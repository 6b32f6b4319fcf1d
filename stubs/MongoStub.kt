// Stand-in for a MongoDB server: mongo-java-server's in-memory backend, which speaks MongoDB's
// wire protocol on 127.0.0.1 (port from MONGO_PORT, default 27017). Its data is lost when it stops.
package cloud.prilanor.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

fun main() {
    val server = MongoServer(MemoryBackend())
    server.bind("127.0.0.1", System.getenv("MONGO_PORT")?.toInt() ?: 27017)
    println("MongoDB stand-in listening on ${server.localAddress}")
    Thread.currentThread().join()
}
