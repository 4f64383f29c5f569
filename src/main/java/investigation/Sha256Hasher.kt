/*
 * Hashes bytes with SHA-256 into 64 lowercase hex characters, two per byte.
 */
package investigation

import java.security.MessageDigest

object Sha256Hasher {
    fun sha256Hex(input: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input).joinToString("") { "%02x".format(it) }
    }
}
