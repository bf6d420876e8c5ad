/*
 * Hashes text with SHA-256 or SHA-1 and returns lowercase hex. SHA-256 falls back to SHA-1 when it
 * is unavailable, and null means no digest could be made.
 */
package app.security

import java.security.MessageDigest
import java.util.Locale
import kotlin.experimental.and

object Hasher {
    private fun toHex(array: ByteArray): String {
        var result = ""

        for (b in array) {
            // Masking turns negative bytes into 0..255, e.g. -1 gives "ff"; single digits are
            // padded, so 0x0A gives "0a".
            var text = Integer.toHexString(b.toInt() and 0xFF)
            text = if (text.length == 1) "0$text" else text
            result += text
        }
        return result.lowercase(Locale.ENGLISH)
    }

    private fun getDigest(algorithm: HashAlgorithm): MessageDigest? {
        return when (algorithm) {
            HashAlgorithm.SHA256 ->
                runCatching { MessageDigest.getInstance("SHA-256") }.getOrNull()
                    ?: runCatching { MessageDigest.getInstance("SHA-1") }.getOrNull()

            else -> {
                runCatching { MessageDigest.getInstance("SHA-1") }.getOrNull()
            }
        }
    }

    fun hash(text: String, algorithm: HashAlgorithm):String? {
        // Empty input returns an empty string without being hashed.
        if (text.isEmpty()) { return "" }
        val digest = getDigest(algorithm)
        return digest?.let {
            // Kotlin's toByteArray encodes the text as UTF-8.
            digest.update(text.toByteArray())
            toHex(digest.digest())
        }
    }
}
