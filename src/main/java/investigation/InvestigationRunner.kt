package investigation

import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.notification.Work
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the single running investigation and the job behind it.
 *
 * The job runs on [scope], not on the request that started it.
 */
class InvestigationRunner(
  private val scope: CoroutineScope,
  private val tracker: WorkTracker,
  private val clock: () -> Long,
) {
  private val progressState = MutableStateFlow<InvestigationProgress?>(null)
  private val runningJob = AtomicReference<Job?>(null)

  /** Observe the active (or most recent) investigation. */
  val progress: StateFlow<InvestigationProgress?> = progressState.asStateFlow()

  /** Starts [work] in the background and returns its id immediately. */
  fun start(
    request: InvestigationRequest,
    work: suspend (ProgressTracker) -> String,
  ): String {
    val id = UUID.randomUUID().toString()
    lateinit var reporter: ProgressTracker
    // Started lazily so the job is registered as the running one, and reporter assigned, before
    // its body can run.
    val job = scope.launch(start = CoroutineStart.LAZY) {
      val worker = tracker.begin(Work("investigation", "Investigation", request.root))
      try {
        val markdown = work(reporter)
        reporter.complete(markdown, clock())
        worker.finish("Investigation filed. Open Investigate to work the case.")
      } catch (e: CancellationException) {
        reporter.cancel(clock())
        worker.cancel()
        // Rethrown so the job completes as cancelled rather than as a normal return.
        throw e
      } catch (e: ErrorCodeException) {
        // ErrorCodeException messages are meant for the user, so they pass through verbatim.
        reporter.fail(e.message, clock())
        worker.fail(e.message)
      } catch (e: ProviderException) {
        reporter.fail("The AI provider failed: ${e.message}", clock())
        worker.fail(e.message)
      } catch (e: Exception) {
        // The user gets a generic message; the details go only to stderr.
        System.err.println("Investigation failed: ${e::class.simpleName}: ${e.message}")
        val userMessage = "The investigation could not be completed. Your report is still here; try again."
        reporter.fail(userMessage, clock())
        worker.fail("The investigation could not be completed.")
      }
    }
    // On conflict the lazy job is cancelled before it ever ran, so tracker.begin and work are
    // never called.
    if (!runningJob.compareAndSet(null, job)) {
      // Only one investigation runs at a time.
      job.cancel()
      throw ErrorCodeException(409, "An investigation is already running. Wait for it or stop it first.")
    }
    // Must be assigned before the completion handlers and job.start, since they read this lateinit.
    reporter = ProgressTracker(progressState, id, request, clock())
    // Registered before start so the slot is freed however the job ends.
    job.invokeOnCompletion { clearRunningJob(job, it) }
    // A job cancelled before its body began ends "cancelled" here, as the body's catch ends one it reaches.
    job.invokeOnCompletion { if (it is CancellationException) reporter.cancel(clock()) }
    job.start()
    return id
  }

  /**
   * Cancel the running investigation only if it is for [root]. Returns true if a running
   * investigation was cancelled.
   */
  fun cancel(root: String): Boolean {
    val job = runningJob.get() ?: return false
    // A different root leaves the job running and returns false.
    if (progressState.value?.root != root) return false
    job.cancel()
    return true
  }

  private fun clearRunningJob(
    job: Job,
    completion: Throwable?,
  ) {
    // Clears only if the slot still holds this job, so a newer run is never cleared.
    runningJob.compareAndSet(job, null)
  }
}
