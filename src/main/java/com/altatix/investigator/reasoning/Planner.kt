/*
 * Builds a log-search plan by sending the issue and up to six exact searches already run to the
 * model as one JSON object. The reply is normalized, parsed into queries, then trimmed, filtered,
 * deduplicated and capped at six. A Plan carries the kept queries plus a note when anything was
 * lost.
 */
package com.altatix.investigator.reasoning

import com.altatix.client.Json
import com.altatix.investigator.intake.ReportSignals
import investigation.InvestigationModel
import investigation.SearchPrompts

/**
 * Turns the report into a few targeted log searches.
 */
class Planner(
  private val gateway: InvestigationModel,
) {
  data class Plan(
    val queries: List<String>,
    val note: String? = null,
  )

  private data class Reply(
    val queries: List<String> = emptyList(),
  )

  suspend fun plan(issue: String, signals: ReportSignals): Plan {
    // The model gets the issue and the exact searches already run, as one JSON object.
    val context = buildString {
      appendLine("Investigation search plan")
      append(
        Json.write(
          mapOf(
            "issue" to issue,
            "alreadySearched" to signals.exactSearches(limit = 6),
          ),
        ),
      )
    }
    val reply = gateway.askModelInBackground(SearchPrompts.searchPrompt, context)
    gateway.checkSize(reply)
    val json = InvestigationModel.normalizeJson(reply)
    /**
     * If normalizeJson gives null or Jackson cannot read the reply, the plan is empty and only the
     * note explains why.
     */
    val parsed = json?.let { runCatching { Json.mapper.readValue(it, Reply::class.java) }.getOrNull() }
      ?: return Plan(emptyList(), "The model's search plan was unreadable; only the report's exact terms were searched.")
    val clean = parsed.queries
      .map(String::trim)
      .filter { it.isNotEmpty() && it.length <= 300 }
      .distinct()
      .take(6) // more than 6 searches are dropped
    /**
     * Duplicates removed by distinct are counted too; for example, eight raw queries with one
     * repeat keep six and report two dropped.
     */
    val dropped = parsed.queries.size - clean.size
    val note = if (dropped > 0) {
      "$dropped planned searches were empty, too long or past the limit of 6 and were not run."
    } else {
      null
    }
    return Plan(clean, note)
  }
}
