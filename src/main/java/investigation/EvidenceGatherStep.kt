package investigation

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.investigator.evidence.EvidenceGatherer

/**
 * Gather: the reported evidence (the issue and each attached file), then the
 * evidence the gatherer finds for the scene, the planned queries and the places
 * the report points at.
 */
class EvidenceGatherStep(
    private val source: GitRepository,
) : InvestigationTask {
    override fun getId() = "gather"

    override suspend fun run(context: InvestigationContext, progress: ProgressReporter) {
        // E0 is always the submitted issue; attachments follow as E1, E2, … in their order, so
        // each id matches its position in this list.
        val reportedEvidence = listOf(
            InvestigationEvidence(
                id = "E0",
                kind = "reported",
                label = "Submitted issue",
                text = context.request.issue,
                reason = "The report as submitted",
            ),
        ) + context.attachments.mapIndexed { index, attached ->
            InvestigationEvidence(
                id = "E${index + 1}",
                kind = "reported",
                label = "Attached: ${attached.attachment.name}",
                text = attached.text,
                reason = if (attached.analyzed) {
                    "What the model saw in the attached ${attached.attachment.mediaType} file"
                } else {
                    "The attached file's text, as submitted"
                },
            )
        }

        // This reads context.read and context.queries, which the read and plan steps set, so those
        // steps must run before this one.
        val gatherer = EvidenceGatherer(context.index, context.workDir, source)
        // startIndex is the number of reported items (3 with two attachments), so gathered ids
        // continue after them.
        val gathered = gatherer.gather(
            read = context.read(),
            symbolLookup = context.symbolLookup,
            pointedCodes = context.request.pointed,
            names = context.queries,
            startIndex = reportedEvidence.size,
            report = progress::setRunningDetail,
        )

        context.evidence = reportedEvidence + gathered.evidence
        context.messages.addAll(gathered.coverage)

        // Only gathered evidence is counted. For example, 7 gathered items with 2 of kind
        // "history" show "5 declarations · 2 with history".
        val declared = gathered.evidence.count { it.kind != "history" }
        val withHistory = gathered.evidence.size - declared
        progress.setRunningDetail(
            buildString {
                append("$declared declarations")
                if (withHistory > 0) append(" · $withHistory with history")
            },
        )
    }
}
