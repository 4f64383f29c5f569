/*
 * Re-hashes each evidence item's file through the code index and marks the item current, changed
 * or unavailable by comparing against the hash recorded with it.
 */
package investigation

import com.altatix.client.investigator.Investigation

class EvidenceVerifier(private val index: CodeIndex) {
    fun refreshEvidenceStatus(investigation: Investigation): Investigation {
        // Each file is hashed at most once per refresh when it succeeds; getOrPut treats a null
        // result as absent, so a failed file is tried again.
        val cache = mutableMapOf<String, String?>()
        return investigation.copy(
            evidence = investigation.evidence.map { loadedEvidence ->
                val file = loadedEvidence.file
                val recordedHash = loadedEvidence.hash
                // An item lacking a file or a recorded hash passes through with its status
                // untouched.
                if (file == null || recordedHash == null) return@map loadedEvidence

                val currentHash = cache.getOrPut(file) {
                    runCatching { Sha256Hasher.sha256Hex(index.readFile(file)) }.getOrNull()
                }
                loadedEvidence.copy(
                    status = when {
                        // Any read or hashing failure lands here, since runCatching turns it into
                        // null.
                        currentHash == null -> "unavailable"
                        currentHash == recordedHash -> "current"
                        else -> "changed"
                    }
                )
            }
        )
    }
}
