/*
 * Runs an investigation as one background job and lets a person work the filed cases.
 * startInvestigation prepares the attachments, then gives the runner a block that builds a context
 * and runs five steps in order: reading the attachments, planning, gathering evidence, verifying
 * and filing. The filing step stores the case, and its markdown becomes the run's outcome. Every
 * review action is a ReviewRules function that the store applies to the stored case on the IO
 * dispatcher. Fetching a case rechecks its evidence against the files first.
 */
package investigation

import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.InvestigationStarted
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.investigator.intake.SceneReader
import com.altatix.investigator.reasoning.Analyst
import com.altatix.investigator.reasoning.Planner
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * The investigation service: runs an investigation of a report through the six stages on the
 * [runner], files the case in the [store], and lets a person work the filed cases.
 */
class InvestigationService(
    private val runner: InvestigationRunner,
    private val store: InvestigationStore,
    private val index: CodeIndex,
    private val git: GitRepository,
    private val mainModel: ModelClient,
    private val backgroundModel: ModelClient,
    private val clock: () -> Long = System::currentTimeMillis,
) : AsyncInvestigationClient {
    /**
     * Combines the main and background clients; the planner and the analyst both use it.
     */
    private val model = InvestigationModel(mainModel, backgroundModel)
    private val attachments = AttachmentAnalyzer()

    override fun getProgress(): StateFlow<InvestigationProgress?> = runner.progress

    /** Starts the run and returns at once; its outcome is the filed case as markdown. */
    override suspend fun startInvestigation(request: InvestigationRequest): InvestigationStarted {
        // Attachments are prepared in the caller's coroutine before the runner starts, so a
        // failure here throws before any job exists.
        val prepared = attachments.prepareAttachments(request.attachments)
        // The block runs on the runner's scope, and the string it returns (the markdown) becomes
        // the progress outcome.
        val jobId = runner.start(request) { reporter ->
            val job = currentCoroutineContext()[Job]
            // The context gets a check that calls ensureActive on the run's own job, so a step
            // that calls it stops once the run is cancelled. With no job in the context, the check
            // does nothing.
            val context = InvestigationContext(request, index, index.rootPath(), prepared) { job?.ensureActive() }
            // The filing step is kept outside the list so that its markdown can be read after
            // runStages returns.
            val filing = FileStep()
            StageRunner(
                listOf(
                    AttachmentReadStep(analyzer = attachments, models = mainModel),
                    PlanStep(Planner(model)),
                    EvidenceGatherStep(git),
                    VerifyStep(Analyst(mainModel, model, index, ToolProvider.create(index, git))),
                    filing,
                ),
            ).runStages(context, reporter)
            filing.markdown
        }
        return InvestigationStarted(jobId)
    }

    /** Stops the running investigation of [root]; false when none runs for it. */
    fun cancel(root: String): Boolean = runner.cancel(root)

    /**
     * Each call builds a new SceneReader over the index and returns only its scene.
     */
    override suspend fun createScene(scene: SceneRequest): InvestigationScene =
        withContext(Dispatchers.IO) { SceneReader().read(scene.issue, index).scene }

    /**
     * The user id is the folder's root, as with every store call here.
     */
    override suspend fun pageInvestigations(userId: String, page: Int): InvestigationList =
        withContext(Dispatchers.IO) { store.pageInvestigations(userId, page) }

    /** The case with each evidence's status against the files as they are now. */
    override suspend fun fetchInvestigation(caseId: String, userId: String): Investigation =
        withContext(Dispatchers.IO) { EvidenceVerifier(index).refreshEvidenceStatus(store.fetchInvestigation(caseId, userId)) }

    /** Evidence id to whether its file still holds it, for a case of this folder. */
    override suspend fun getStatuses(caseId: String): Map<String, Boolean> =
        fetchInvestigation(caseId, index.rootPath().toString()).evidence
            .filter { it.status != null }
            .associate { it.id to (it.status == "current") }

    /**
     * Reads the stored case without refreshing its evidence; each check number becomes a string
     * key mapped to its flag.
     */
    override suspend fun getChecks(caseId: String, userId: String): Map<String, Boolean> =
        withContext(Dispatchers.IO) { store.fetchInvestigation(caseId, userId) }
            .review.checks.entries.associate { (check, outcome) -> check.toString() to outcome.flag }

    /**
     * The clock is read inside the rules, so the stamp is taken when the store applies the change.
     */
    override suspend fun engage(engage: EngageRequest): CaseReview =
        review(engage.caseId, engage.root) { ReviewRules.applyLooking(it.review, it.analysis, engage.suspect, engage.way, clock()) }

    override suspend fun submitVerdict(verdict: VerdictRequest): CaseReview =
        review(verdict.caseId, verdict.root) {
            ReviewRules.applyVerdict(it.review, it.analysis, verdict.suspect, verdict.verdict, verdict.notes, clock())
        }

    override suspend fun check(check: CheckRequest): CaseReview =
        review(check.caseId, check.root) { ReviewRules.applyCheck(it.review, it.analysis, check.check, check.flag, check.notes, clock()) }

    override suspend fun addCaseNote(addNote: CaseNoteRequest): CaseReview =
        review(addNote.caseId, addNote.root) { ReviewRules.applyNotes(it.review, it.analysis, addNote.notes, clock()) }

    /** Deletes a case of [root]; false when there is none. */
    fun delete(caseId: String, root: String): Boolean = store.delete(root, caseId)

    override fun close() = store.close()

    /**
     * The store applies [rules] to the stored case; the review the rules return is the result.
     */
    private suspend fun review(caseId: String, root: String, rules: (Investigation) -> CaseReview): CaseReview =
        withContext(Dispatchers.IO) { store.reviewInvestigation(caseId, root, rules) }

    /** The `file` stage: stores the case and writes it as markdown. */
    private inner class FileStep : InvestigationTask {
        /**
         * Set by run and read by the runner block once all stages finish; it stays empty if this
         * step never runs.
         */
        var markdown = ""

        override fun getId() = "file"

        override suspend fun run(context: InvestigationContext, progress: ProgressReporter) {
            // Filing needs an analysis from an earlier step; without one this throws
            // IllegalStateException and the run fails.
            val analysis = context.analysis ?: error("The case has no analysis to file.")
            // Each filing gets a new random id. Coverage keeps the context's messages in their
            // first-seen order, with duplicates removed.
            val case = Investigation(
                id = UUID.randomUUID().toString(),
                root = context.request.root,
                createdAt = clock(),
                analysis = analysis,
                evidence = context.evidence,
                coverage = context.messages.distinct(),
            )
            withContext(Dispatchers.IO) { store.put(case) }
            // For example, the title "Cart total wrong" and a summary give a heading, the summary
            // paragraph and a last line "Case " followed by the new id.
            markdown = "# ${analysis.title}\n\n${analysis.summary}\n\nCase ${case.id}"
            progress.setRunningDetail("Filed as case ${case.id}")
        }
    }
}
