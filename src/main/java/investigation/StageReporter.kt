package investigation

/** The handle a stage gets to say what it is doing right now, without knowing the plumbing. */
internal class StageReporter(
    private val reporter: ProgressReporter,
    private val task: InvestigationTask
) : ProgressReporter {
    /**
     * Writes to this task's id rather than looking up the last running stage.
     */
    override fun setRunningDetail(detail: String) {
        reporter.updateStage(task.id, "running", detail)
    }

    override fun addRead(read: String) = reporter.addRead(read)

    /**
     * The id passes through unchanged, so a stage can still update another stage.
     */
    override fun updateStage(id: String, status: String, detail: String) =
        reporter.updateStage(id, status, detail)
}
