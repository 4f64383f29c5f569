package investigation

import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Owns the mutable [InvestigationProgress] lifecycle for one run and exposes helpers
 * the pipeline calls as the work progresses. The progress state itself lives in the
 * shared [progress] [MutableStateFlow]; all updates use compare-and-set so concurrent
 * readers see a consistent snapshot.
 */
class ProgressTracker(
    private val progress: MutableStateFlow<InvestigationProgress?>,
    private val jobId: String,
    request: InvestigationRequest,
    startedAt: Long
) : ProgressReporter {
    /**
     * Replaces whatever progress the flow held before. Later updates apply only while the stored
     * jobId is still this one, so once another run takes the flow, this tracker's writes change
     * nothing.
     */
    init {
        progress.value = InvestigationProgress(
            jobId = jobId,
            root = request.root,
            status = "running",
            startedAt = startedAt,
            issue = request.issue,
            deployment = request.deployment,
            stages = StageCatalog.stages
        )
    }

    override fun setRunningDetail(detail: String) {
        // Targets the last stage whose status is "running". Nothing changes when no stage is
        // running or that stage has no id.
        val runningStage = progress.value?.stages
            ?.lastOrNull { it.status == "running" }
            ?: return
        val stageId = runningStage.id ?: return
        updateStage(stageId, "running", detail)
    }

    override fun addRead(read: String) {
        update { current ->
            current.copy(
                // Only the 40 most recent reads are kept.
                reads = (current.reads + read).takeLast(40)
            )
        }
    }

    override fun updateStage(stageId: String, status: String, detail: String) {
        update { current ->
            current.copy(
                stages = current.stages.map { stage ->
                    if (stage.id == stageId) {
                        // An empty detail keeps the stage's previous detail text.
                        stage.copy(status = status, detail = detail.ifEmpty { stage.detail })
                    } else {
                        stage
                    }
                }
            )
        }
    }

    /**
     * Stage statuses are left as they are; only the run status, outcome and time change.
     */
    fun complete(result: String, completedAt: Long) {
        update { current ->
            current.copy(
                status = "done",
                outcome = result,
                updatedAt = completedAt
            )
        }
    }

    /**
     * Stages that were running become "failed". Done and not-yet-started stages keep their status.
     */
    fun fail(error: String, failedAt: Long) {
        update { current ->
            current.copy(
                status = "failed",
                error = error,
                updatedAt = failedAt,
                stages = current.stages.map { stage ->
                    if (stage.status == "running") stage.copy(status = "failed") else stage
                }
            )
        }
    }

    /**
     * Stages that were running become "skipped" rather than "failed", so a cancel reads
     * differently from an error.
     */
    fun cancel(cancelledAt: Long) {
        update { current ->
            current.copy(
                status = "cancelled",
                updatedAt = cancelledAt,
                stages = current.stages.map { stage ->
                    if (stage.status == "running") stage.copy(status = "skipped") else stage
                }
            )
        }
    }

    /**
     * Atomic CAS wrapper: read the current snapshot, apply [transform] when it belongs to
     * this job (otherwise keep it unchanged), and retry until the store succeeds.
     */
    private fun update(transform: (InvestigationProgress) -> InvestigationProgress) {
        do {
            val current = progress.value
            // A snapshot owned by another job is stored back unchanged, so the compare-and-set
            // succeeds and the loop ends. When a concurrent writer wins, transform runs again on
            // the fresh value, so it may run more than once and must have no side effects.
            val next = if (current != null && current.jobId == jobId) transform(current) else current
        } while (!progress.compareAndSet(current, next))
    }
}
