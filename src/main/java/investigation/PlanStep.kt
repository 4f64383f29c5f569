package investigation

import com.altatix.investigator.reasoning.Planner

/**
 * Plan: turns the case and the scene's signals into the queries to search for.
 */
class PlanStep(
    private val planner: Planner,
) : InvestigationTask {
    override fun getId() = "plan"

    override suspend fun run(context: InvestigationContext, progress: ProgressReporter) {
        val plan = planner.plan(context.describeCase(), context.read().signals)
        // These queries are passed to the gatherer as names in the gather step.
        context.queries = plan.queries
        plan.note?.let(context.messages::add)

        // An empty plan is reported here rather than treated as a failure.
        progress.setRunningDetail(
            if (plan.queries.isEmpty()) "Searching the report's own words"
            else plan.queries.joinToString(" · "),
        )
    }
}
