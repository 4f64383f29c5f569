package investigation

/**
 * The contract the pipeline and its stages call as they work, so the progress bookkeeping
 * stays out of the investigative logic.
 */
interface ProgressReporter {
    /** Updates the detail line under whichever stage is currently running. */
    fun setRunningDetail(detail: String)

    /** Appends one label to what the investigation has read so far. */
    fun addRead(read: String)

    /**
     * Marks a stage as [status] ("running", "done", "failed") and updates its detail line.
     * An empty [detail] leaves any existing detail text untouched.
     */
    fun updateStage(id: String, status: String, detail: String = "")

    /** A reporter that does nothing, for work that has no run behind it to report on. */
    companion object Defaults {
        // Discards every call, so work reported through it keeps no reads and no stage status.
        // Callers still get the interface's empty default detail.
        val NOOP: ProgressReporter = object : ProgressReporter {
            override fun setRunningDetail(detail: String) {}
            override fun addRead(read: String) {}
            override fun updateStage(id: String, status: String, detail: String) {}
        }
    }
}
