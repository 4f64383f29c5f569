package investigation;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * A single phase of the investigation.
 */
public interface InvestigationTask {
    /** Identifier of the task. */
    String getId();

    /** Performs this phase against the shared [InvestigationContext]. */
    Object run(InvestigationContext ctx, ProgressReporter reporter, Continuation<? super Unit> continuation);
}
