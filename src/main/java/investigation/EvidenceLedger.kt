package investigation

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.response.CodeLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Records the code spans the model read during an investigation.
 *
 * Every line-bounded span read by a tool gets an id of the form `E<N>`.
 * Ids are handed out in sequence and cached per (file, lines), so reading
 * the same span again returns the same id. Spans already covered by
 * preexisting evidence reuse that evidence's id.
 */
class EvidenceLedger(
  private val source: CodeIndex,
  /** Evidence already gathered before the model started working. */
  private val preexisting: List<InvestigationEvidence>,
) {
  private val cache = LinkedHashMap<String, InvestigationEvidence>()
  private val mutex = Mutex()
  /**
   * Starts after the highest numeric suffix among preexisting ids; ids without one are skipped.
   * E.g. E3 and E7 give 8, and no preexisting evidence gives 1.
   */
  private var nextId: Int = (preexisting.mapNotNull { it.id.removePrefix("E").toIntOrNull() }.maxOrNull() ?: 0) + 1

  /**
   * Given a (toolName, input) pair from the model and the [CodeLocation]s
   * the underlying tool returned, mint or look-up an [InvestigationEvidence]
   * for each location. Returns the evidence ids paired with their locations,
   * in the order of [locations], keeping only the first pair for each id.
   */
  suspend fun record(
    toolName: String,
    input: String,
    locations: List<CodeLocation>,
  ): List<Pair<String, CodeLocation>> {
    // Several locations can resolve to one id, e.g. two spans inside the same preexisting chunk,
    // and only the first such pair is kept.
    return locations
      .mapNotNull { location ->
        evidenceIdFor(toolName, input, location)?.let { it to location }
      }
      .distinctBy { it.first }
  }

  private suspend fun evidenceIdFor(
    toolName: String,
    input: String,
    location: CodeLocation,
  ): String? {
    // The tool and label are not part of the key, so a span first read by one tool keeps that
    // tool's title and role.
    val key = "${location.file}:${location.startLine}-${location.endLine}"
    // Re-use preexisting evidence if a prior chunk already covers this file:lines.
    preexisting.firstOrNull {
      it.file == location.file &&
        (it.startLine ?: 0) <= location.startLine &&
        (it.endLine ?: 0) >= location.endLine
    }?.let { return it.id }

    mutex.withLock {
      // A cached span returns before the file is read again.
      cache[key]?.let { return it.id }
    }

    // Read the file off the IO dispatcher, outside the lock, and cut out the requested lines.
    val bytes = runInterruptible(Dispatchers.IO) { readFile(location) } ?: return null
    val lines = bytes.toString(Charsets.UTF_8).lines()
    val start = location.startLine
    val end = location.endLine
    // Lines are 1-based and inclusive. A span outside the file, or reversed, yields null and is
    // dropped from the result.
    if (start < 1 || end > lines.size || end < start) return null

    val snippet = lines.subList(start - 1, end).joinToString("\n")

    return mutex.withLock {
      // Another caller may have recorded the same span while the file was being read.
      cache.getOrPut(key) {
        val id = "E" + nextId
        // Only new spans advance the counter, so ids stay sequential.
        nextId++

        InvestigationEvidence(
          id = id,
          kind = "read",
          label = location.label?.takeIf { it.isNotBlank() } ?: key,
          text = snippet,
          file = location.file,
          startLine = start,
          endLine = end,
          hash = Sha256Hasher.sha256Hex(bytes),
          reason = "Read by the model: $toolName $input".trim(),
        )
      }.id
    }
  }

  /** Snapshot of the evidence the model has touched so far in this run. */
  suspend fun snapshot(): List<InvestigationEvidence> = mutex.withLock { cache.values.toList() }

  /**
   * Any read failure becomes null and the location is skipped.
   */
  private fun readFile(location: CodeLocation): ByteArray? =
    runCatching { source.readFile(location.file) }.getOrNull()
}
