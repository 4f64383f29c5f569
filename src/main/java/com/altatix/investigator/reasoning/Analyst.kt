package com.altatix.investigator.reasoning

import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationScene
import investigation.AnalysisSanitizer
import investigation.CodeIndex
import investigation.ErrorCodeException
import investigation.EvidenceLedger
import investigation.InvestigationModel
import investigation.ModelCalls
import investigation.InvestigationPrompts
import investigation.ModelClient
import investigation.ReadingRequest
import investigation.ReadingSession
import investigation.Tasks
import investigation.ToolProvider

/**
 * Runs the code-reading pass: gives the model a set of tools, lets it read
 * evidence across several rounds, and builds a structured result from its
 * answer.
 */
class Analyst(
  private val models: ModelClient,
  private val gateway: InvestigationModel,
  private val index: CodeIndex,
  private val tools: ToolProvider,
  private val rounds: Int = 5,
) {
  data class Result(
    val analysis: InvestigationAnalysis,
    val read: List<InvestigationEvidence>,
    val coverage: List<String>,
    val repaired: Boolean,
  )

  /** Receives progress while the model reads and the problems found in its first answer. */
  interface Listener {
    /**
     * Both have empty defaults, so a listener overrides only what it needs.
     */
    fun onActivity(text: String) {}

    fun onProblems(problems: List<String>) {}
  }

  /**
   * Lets the model read this code's evidence, then builds a results object from
   * its answer. Turns an empty or unbuildable answer into readable reasons, and
   * if the results can't be made to stand behind real evidence, fails instead
   * of returning them.
   */
  suspend fun investigate(
    question: String,
    scene: InvestigationScene,
    evidence: List<InvestigationEvidence>,
    coverage: List<String>,
    listener: Listener,
  ): Result =
    Tasks.perform {
      val ledger = EvidenceLedger(index, evidence)
      val prompt = InvestigationPrompts.buildEvidenceReview(question, scene, evidence, coverage)
      val session = ReadingSession(models, options = InvestigationPrompts.readingStage)
      val firstReply = ModelCalls.execute {
        session
          .runRequest(
            ReadingRequest(
              instructions = InvestigationPrompts.systemPrompt,
              prompt = prompt,
              rounds = rounds,
              tools = tools.tools(ledger),
              guidance = InvestigationPrompts.investigationGuide,
            ),
            onText = {},
            onTool = { read -> listener.onActivity(ToolCallLabeler.describe(read)) },
          )
      }
      // Taken after the session ends so the ledger holds every read the tools recorded.
      val read = ledger.snapshot()
      // Citations may point at evidence that was handed in or at anything the model read through
      // the tools.
      val sanitizer = AnalysisSanitizer(evidence + read)

      // Step 1 — read the first answer into a structured analysis. If there's
      // nothing to read, or it can't be understood or grounded, step 2 asks once more.
      gateway.checkSize(firstReply)
      var analysis = parseAnswer(firstReply)?.let(sanitizer::normalize)
      var problems = analysis?.let(sanitizer::validate)
      // problems is only null when analysis is null, so the !! is never reached on a null value.
      // Any problem at all, fatal or not, triggers one retry.
      val repaired = analysis == null || !problems!!.none
      if (repaired) {
        // Step 2 — the first answer wasn't usable. Tell the listener, then ask
        // once more for a repair and validate again.
        val all = problems?.all ?: listOf("The answer was not a readable JSON object of the shape asked for.")
        listener.onProblems(all)

        // The retry is a single call without tools, so the prompt carries the reads and the first
        // reply.
        val retryPrompt = InvestigationPrompts.buildRetryPrompt(prompt, read, firstReply, all)
        val reply = gateway.askModel(InvestigationPrompts.systemPrompt, retryPrompt)
        gateway.checkSize(reply)
        analysis =
          parseAnswer(reply)?.let(sanitizer::normalize)
            ?: throw ErrorCodeException(
              code = 502,
              message = "The model did not return a readable investigation, even when asked again. Nothing was saved; try again.",
            )
        problems = sanitizer.validate(analysis)
      }
      // Applies to whichever answer was accepted, the first one or the repaired one.
      if (problems!!.fatal.isNotEmpty()) {
        throw ErrorCodeException(
          code = 502,
          message = "The model's findings cited evidence it was not given or left out required parts, even when asked again. No unsupported result was saved; try again.",
        )
      }

      val (sanitized, dropped) = sanitizer.sanitize(analysis!!)
      Result(sanitized, read, dropped, repaired)
    }

  private fun parseAnswer(raw: String): InvestigationAnalysis? =
    InvestigationModel.normalizeJson(raw)?.let {
      // A reply that fails to map becomes null and leads to the retry instead of an exception.
      runCatching { Json.mapper.readValue(it, InvestigationAnalysis::class.java) }
        .getOrNull()
    }

  /**
   * Turns raw tool calls into plain sentences for the activity log. "search_code
   * db" becomes "Searching db" — unknown tools fall back to their raw name.
   */
  companion object ToolCallLabeler {
    fun describe(read: ToolRead): String {
      val values =
        runCatching {
          Json.mapper
            .readTree(read.arguments)
            .properties()
            .map { (_, v) -> if (v.isString) v.asString() else v.toString() }
        }.getOrElse { emptyList() }
      val label =
        when (read.tool) {
          "read_code" ->
            "Reading"

          "search_code" ->
            "Searching"

          "find_references" ->
            "Finding who uses"

          "find_tests" ->
            "Finding tests for"

          "git_history" ->
            "Reading the history of"

          else ->
            read.tool
        }
      // Trim drops the trailing space when there are no values, leaving just the label.
      return "$label ${values.joinToString(" ")}".trim()
    }
  }
}
