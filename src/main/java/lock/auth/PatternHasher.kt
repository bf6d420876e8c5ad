/*
 * Converts lock patterns to and from strings. Each cell becomes one byte, row * 3 + column on a
 * grid three columns wide. hashPattern only Base64-encodes those bytes, so parsePattern can
 * rebuild the exact cells. encodePattern Base64-encodes their SHA-1 digest instead, which gives a
 * fixed-length value that cannot be turned back into cells.
 */
package lock.auth

import android.util.Base64
import com.android.library.lockscreens.views.PatternView
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object PatternHasher {

    /**
     * Returns the Base64-encoded SHA-1 hash of the given `pattern`.
     *
     * @param pattern The pattern
     * @return The encoded hash of the pattern
     */
    fun encodePattern(pattern: List<PatternView.Cell>): String =
        encodeBase64(patternToSha1(pattern))

    /**
     * Returns a string that encodes the given `pattern` for persistent storage
     *
     * @param pattern The pattern
     * @return The encoded string representation of the pattern
     */
    @JvmStatic
    fun hashPattern(pattern: List<PatternView.Cell>): String =
        encodeBase64(patternToBytes(pattern))

    /**
     * Deserialize a pattern, given as a String using `hashPattern` back into a android pattern that can which
     * is the list of PatternView Cell objects
     *
     * @param string The pattern serialized with `hashPattern`
     * @return The pattern as the list of cells as it was originally entered.
     */
    @JvmStatic
    fun parsePattern(string: String): List<PatternView.Cell> =
        bytesToPattern(stringToBytes(string))

    private fun patternToSha1(pattern: List<PatternView.Cell>) =
        sha1(patternToBytes(pattern))

    /**
     * For example, row 2, column 1 gives 7, and a pattern of four cells gives four bytes in
     * drawing order.
     */
    private fun patternToBytes(pattern: List<PatternView.Cell>) =
        ByteArray(pattern.size) { i ->
            val cell = pattern[i]
            ((cell.getRow() * 3) + cell.getColumn()).toByte()
        }

    private fun bytesToPattern(bytes: ByteArray): List<PatternView.Cell> =
        ArrayList<PatternView.Cell>(bytes.size).apply {
            for (byte in bytes) {
                // Division and remainder by 3 reverse the encoding: byte 7 gives row 2, column 1.
                // This holds only for byte values that patternToBytes produces.
                add(PatternView.Cell.of(byte / 3, byte % 3))
            }
        }

    /**
     * A missing SHA-1 implementation is wrapped in a RuntimeException, and every other failure is
     * rethrown unchanged.
     */
    private fun sha1(input: ByteArray) = runCatching {
        MessageDigest.getInstance("SHA-1")
            .digest(input)
    }.getOrElse {
        if (it is NoSuchAlgorithmException) {
            throw RuntimeException(it)
        }
        throw it
    }


    private fun encodeBase64(input: ByteArray): String =
        Base64.encodeToString(input, Base64.NO_WRAP)

    /**
     * DEFAULT decoding accepts the single-line NO_WRAP output that encodeBase64 produces.
     */
    private fun stringToBytes(input: String): ByteArray =
        Base64.decode(input, Base64.DEFAULT)
}
