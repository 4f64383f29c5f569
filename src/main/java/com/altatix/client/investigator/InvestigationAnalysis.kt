/*
 * The model's answer as plain data classes that the client's JSON mapper fills in. Every field has
 * a default, so a reply that leaves out any key still builds, with empty text, empty lists or null
 * in its place.
 */
package com.altatix.client.investigator

/** The model's answer, in the shape that InvestigationPrompts.systemPrompt asks for. */
data class InvestigationAnalysis(
    val title: String = "",
    val summary: String = "",
    val rootCause: InvestigationRootCause? = null,
    val steps: List<InvestigationStep> = emptyList(),
    val hypotheses: List<InvestigationHypothesis> = emptyList(),
    val fix: InvestigationFix? = null,
    val checks: List<InvestigationCheck> = emptyList(),
    val recovery: List<InvestigationRecovery> = emptyList(),
    val unknowns: List<String> = emptyList(),
)

/**
 * A root cause may name a place in the code; [file] and [line] stay null when the answer gives
 * none.
 */
data class InvestigationRootCause(
    val statement: String = "",
    val evidence: List<String> = emptyList(),
    val file: String? = null,
    val line: Int? = null,
)

data class InvestigationStep(
    val kind: String = "",
    val title: String = "",
    val explanation: String = "",
    val evidence: List<String> = emptyList(),
    val lines: List<Int> = emptyList(),
)

/**
 * A hypothesis has no id of its own: its position in the hypotheses list is the suspect number
 * that CaseReview keys its reviews on and that the engage and verdict requests carry.
 */
data class InvestigationHypothesis(
    val title: String = "",
    val reasoning: String = "",
    val against: String = "",
    val evidence: List<String> = emptyList(),
    val test: String = "",
    val standing: String = "",
)

data class InvestigationFix(
    val summary: String = "",
    val why: String = "",
    val changes: List<InvestigationFixChange> = emptyList(),
    val test: String = "",
    val risk: String = "",
)

/** One before/after edit; [file] and [line] are where `before` stands in the cited evidence. */
data class InvestigationFixChange(
    val evidence: String = "",
    val before: String = "",
    val after: String = "",
    val file: String? = null,
    val line: Int? = null,
)

/**
 * A check is likewise known by its position in the checks list, which is the key of
 * CaseReview.checks and the number a CheckRequest sends.
 */
data class InvestigationCheck(
    val title: String = "",
    val detail: String = "",
    val expected: String = "",
    val hypotheses: List<Int> = emptyList(),
)

/**
 * One step to recover from the issue, with its risk and how to confirm that it worked.
 */
data class InvestigationRecovery(
    val title: String = "",
    val detail: String = "",
    val risk: String = "",
    val verification: String = "",
)
