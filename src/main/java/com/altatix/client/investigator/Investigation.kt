package com.altatix.client.investigator

/** A filed case: the analysis, its evidence, the run's coverage notes and the person's review. */
data class Investigation(
    val id: String,
    val root: String,
    val createdAt: Long,
    val analysis: InvestigationAnalysis,
    val evidence: List<InvestigationEvidence> = emptyList(),
    val coverage: List<String> = emptyList(),
    val review: CaseReview = CaseReview(),
)

data class InvestigationList(
    val items: List<InvestigationSummary>,
    val hasMore: Boolean,
)

data class InvestigationSummary(
    val id: String,
    val title: String,
    val createdAt: Long,
    val status: String,
    val suspects: Int,
    val decided: Int,
    val rank: String?,
)
