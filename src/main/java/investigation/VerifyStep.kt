/*
 * Runs the analyst's investigation on the request's question, the context's scene and evidence,
 * and the de-duplicated messages, forwarding its reads and problems to the progress reporter. On
 * success it stores the analysis in the context, adds the newly read evidence and the coverage
 * messages, and marks verify done with a summary. Any other exception marks verify failed and is
 * rethrown.
 */
package investigation

import com.altatix.investigator.reasoning.Analyst
import java.util.concurrent.CancellationException

// Reads the case and verifies the answer, both inside the analyst.
class VerifyStep(private val analyst: Analyst) : InvestigationTask {

    override fun getId() = "investigate"

    override suspend fun run(context: InvestigationContext, progress: ProgressReporter) {
        // Reads reported so far by the analyst.
        var reads = 0
        val result = try {
            analyst.investigate(
                question = context.request.deployment,
                scene = context.read().scene,
                evidence = context.evidence,
                coverage = context.messages.distinct(),
                listener = object : Analyst.Listener {
                    override fun onActivity(line: String) {
                        // The count is kept outside the listener, so the final summary reports the
                        // same tally.
                        reads += 1
                        progress.addRead(line)
                        progress.setRunningDetail("$reads reads")
                    }

                    override fun onProblems(found: List<String>) {
                        // Reported problems end this step's stage and start verify for one repair
                        // pass.
                        progress.updateStage(id, "done")
                        progress.updateStage("verify", "running", "${found.size} problems sent back for one repair")
                    }
                },
            )
        } catch (cause: CancellationException) {
            // Cancellation is not a failure and keeps propagating.
            throw cause
        } catch (cause: Exception) {
            // Verify is marked failed whichever stage the analyst had reached.
            progress.updateStage("verify", "failed")
            throw cause
        }

        context.analysis = result.analysis

        context.evidence = context.evidence + result.read

        context.messages.addAll(result.coverage)

        progress.setRunningDetail(
            if (reads == 0) "Answered from the gathered evidence"
            else "$reads reads · ${result.read.size} new evidence"
        )

        progress.updateStage(
            "verify",
            "done",
            buildString {
                if (result.repaired) append("Repaired once · ")
                append("every citation checked")
                if (result.coverage.isNotEmpty()) append(" · ${result.coverage.size} parts left out")
            },
        )
    }
}
