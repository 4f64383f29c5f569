package com.altatix.client.investigator

/**
 * One piece of evidence: the report, an attachment, a source declaration, its history or a span the
 * model read. [hash] is the SHA-256 of the file it came from; [status] tells whether that file
 * still holds it ("current", "changed", "unavailable").
 */
data class InvestigationEvidence(
    val id: String,
    val kind: String,
    val label: String = "",
    val text: String = "",
    val file: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val hash: String? = null,
    val reason: String = "",
    val status: String? = null,
)
