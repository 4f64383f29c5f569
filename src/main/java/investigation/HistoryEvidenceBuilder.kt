/*
 * Turns evidence that has a file and a line span into matching "history" evidence, reading all of
 * it through one blame session on the repository root. collectHistory drives the work and takes
 * one id from the shared iterator for each history evidence it emits. formatBlames renders the
 * blame entries, and formatLineRanges compresses their line lists.
 */
package investigation

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.git.blame.GitBlame
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset

/**
 * Builds the "history" evidence for a question. For each evidence with a file and a line span, it
 * uses git blame to find who last changed those lines.
 */
class HistoryEvidenceBuilder(
    private val repository: GitRepository,
    private val rootPath: Path,
) {
    /**
     * Output keeps the input order. Inputs without a span or without blame data are dropped and
     * use up no id.
     */
    fun collectHistory(
        evidences: List<InvestigationEvidence>,
        ids: Iterator<String>,
    ): List<InvestigationEvidence> {
        if (evidences.isEmpty()) return emptyList()
        // If the blame session cannot be opened, the result is no history rather than an error.
        val session = runCatching { repository.blame(rootPath) }.getOrNull() ?: return emptyList()
        return session.use { currentSession ->
            evidences.mapNotNull { evidence ->
                val path = evidence.file ?: return@mapNotNull null
                val start = evidence.startLine ?: return@mapNotNull null
                val end = evidence.endLine ?: return@mapNotNull null
                // Entries without a sha are removed here, so the sha!! in formatBlames cannot
                // fail.
                val blames = currentSession.blameRange(path, start, end)
                    ?.filter { blame -> blame.sha != null }
                    .orEmpty()
                    .takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null

                InvestigationEvidence(
                    id = ids.next(),
                    kind = "history",
                    label = "History of ${evidence.label}",
                    text = formatBlames(blames),
                    file = path,
                    startLine = evidence.startLine,
                    endLine = evidence.endLine,
                    reason = "Who last changed ${evidence.id}'s lines (git blame)",
                )
            }
        }
    }

    /**
     * A blank line separates the entries, and times in epoch milliseconds are shown as a UTC date.
     */
    private fun formatBlames(blames: List<GitBlame>): String = blames.joinToString("\n\n") { blame ->
        val date = blame.time?.let { time ->
            Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC).toLocalDate().toString()
        } ?: "unknown date"
        "${blame.sha!!.take(10)} · ${blame.author ?: "unknown author"} · $date · lines ${formatLineRanges(blame.lines)}\n${blame.subject}" +
            if (blame.body.isBlank()) "" else "\n${blame.body}"
    }

    // Collapses runs of consecutive line numbers into ranges, such as "1-3, 7".
    private fun formatLineRanges(lines: List<Int>): String {
        if (lines.isEmpty()) return "-"
        val parts = mutableListOf<String>()
        var start = lines.first()
        var end = start
        for (line in lines.drop(1)) {
            if (line == end + 1) {
                end = line
            } else {
                parts += if (start == end) "$start" else "$start-$end"
                start = line
                end = line
            }
        }
        // The last run is closed only here, because the loop closes a run only when the next line
        // breaks it.
        parts += if (start == end) "$start" else "$start-$end"
        return parts.joinToString(", ")
    }
}
