package com.altatix.client.investigator

/** How a person worked a case: one review per suspect (hypothesis index) and per check. */
data class CaseReview(
    val suspects: Map<Int, SuspectReview> = emptyMap(),
    val checks: Map<Int, CheckOutcome> = emptyMap(),
    val notes: String = "",
    val streak: Int = 0,
    val best: Int = 0,
    val status: String = "open",
    val ranking: CaseRank? = null,
    val updatedAt: Long = 0,
) {
    companion object {
        val VERDICTS = setOf("confirmed", "ruled_out", "needs_evidence")
    }
}

/** The ways a suspect was looked at, its verdict, and how that verdict was reached ([status]). */
data class SuspectReview(
    val read: Boolean = false,
    val checked: Boolean = false,
    val voiced: Boolean = false,
    val verdict: String? = null,
    val notes: String = "",
    val status: String? = null,
    val stamp: Long? = null,
)

data class CheckOutcome(
    val flag: Boolean,
    val notes: String = "",
)

data class CaseRank(
    val name: String,
    val streak: String,
    val reading: String,
    val confirmed: Int,
    val ruledOut: Int,
    val needsEvidence: Int,
    val clean: Int,
    val blind: Int,
    val unexplained: Int,
    val best: Int,
)

/** One way of looking ("read", "check", "voice") at a suspect. */
data class EngageRequest(
    val caseId: String,
    val root: String,
    val suspect: Int,
    val way: String,
)

/** A verdict on a suspect; a null [verdict] withdraws the one given. */
data class VerdictRequest(
    val caseId: String,
    val root: String,
    val suspect: Int,
    val verdict: String?,
    val notes: String = "",
)

data class CheckRequest(
    val caseId: String,
    val root: String,
    val check: Int,
    val flag: Boolean,
    val notes: String = "",
)

data class CaseNoteRequest(
    val caseId: String,
    val root: String,
    val notes: String,
)
