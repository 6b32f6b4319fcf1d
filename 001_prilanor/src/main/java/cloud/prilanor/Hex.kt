package cloud.prilanor

// Bytes as lowercase hex text, two digits a byte, and back.
internal fun ByteArray.toUtf8Hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Each pair parses to 0..255, and toByte wraps 255 to -1, matching toUtf8Hex.
 */
internal fun String.utf8HexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
