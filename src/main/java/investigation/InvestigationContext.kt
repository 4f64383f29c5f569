package investigation

import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.investigator.intake.SceneReader
import investigation.AttachmentAnalyzer.AttachmentResult
import investigation.AttachmentAnalyzer.PreparedAttachment
import java.nio.file.Path

/**
 * The shared stage blackboard. Every stage writes what it learned here and reads what
 * the earlier stages left, so each step builds on the last instead of starting cold.
 */
class InvestigationContext(
    /** The report to investigate. */
    internal val request: InvestigationRequest,
    /** The code being searched. */
    internal val index: CodeIndex,
    /** Scratch space for the run, if any. */
    internal val workDir: Path?,
    /** The report's attachments. */
    internal val preparedAttachments: List<PreparedAttachment>,
    /** Called as the investigation advances. */
    internal val onAdvance: () -> Unit
) {
    /** The symbol lookup over the index. */
    internal val symbolLookup = SymbolLookup(index)

    /** The report's attachment summaries. */
    internal var attachments: List<AttachmentResult> = emptyList()

    /** What the reader extracted from the report; null until set. */
    internal var read: SceneReader.Read? = null

    /** The planned search queries. */
    internal var queries: List<String> = emptyList()

    /** The evidence gathered so far. */
    internal var evidence: List<InvestigationEvidence> = emptyList()

    /** Messages collected during the run. */
    internal val messages: MutableList<String> = mutableListOf()

    /** The finished analysis; null until set. */
    internal var analysis: InvestigationAnalysis? = null

    /** The issue text followed by every attachment's name and text. */
    internal fun describeCase(): String = buildString {
        // The issue text always comes first. With no attachments the result is just the issue.
        append(request.issue)
        // Each attachment follows a blank line. For example, issue "X" plus "log.txt" containing
        // "boom" gives "X\n\nAttached file log.txt:\nboom".
        attachments.forEach { attached ->
            append("\n\nAttached file ").append(attached.attachment.name).append(":\n")
            append(attached.text)
        }
    }

    /** The report reading; throws if it has not been set yet. */
    internal fun read(): SceneReader.Read =
        read ?: error("The report has not been read yet: the intake stage runs first.")
}
