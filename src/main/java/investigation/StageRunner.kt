package investigation

import java.util.concurrent.CancellationException

/**
 * Runs a list of [InvestigationTask] stages in order, reporting lifecycle transitions
 * (running → done / failed) against a [ProgressReporter].
 *
 * Cancellation via [CancellationException] propagates unchanged and leaves the current
 * stage in "running" status; other exceptions mark the stage as "failed" before
 * re-throwing.
 */
internal class StageRunner(private val stages: List<InvestigationTask>) {

    suspend fun runStages(
        context: InvestigationContext,
        reporter: ProgressReporter
    ) {
        for (stage in stages) {
            context.onAdvance()
            reporter.updateStage(stage.id, "running")
            val scopedReporter = StageReporter(reporter, stage)
            // The CancellationException catch must stay before the Exception catch. It is a
            // subclass of Exception, so otherwise a cancelled stage would be marked "failed".
            try {
                stage.run(context, scopedReporter)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reporter.updateStage(stage.id, "failed")
                throw e
            }
            // Reached only when the stage returns normally.
            reporter.updateStage(stage.id, "done")
        }
        // One more call after the last stage, so six stages mean seven calls.
        context.onAdvance()
    }
}
