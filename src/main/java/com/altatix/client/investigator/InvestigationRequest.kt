package com.altatix.client.investigator

import com.altatix.client.request.MediaAttachment

/** Code the person pointed at: a symbol of a file, a file, or a folder. */
data class PointedCode(
    val path: String,
    val symbolId: String? = null,
    val label: String = path,
)

/** A report to investigate against the open folder [root]. */
data class InvestigationRequest(
    val root: String,
    val issue: String,
    val deployment: String = "",
    val pointed: List<PointedCode> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
)

data class InvestigationStarted(
    val jobId: String,
)

/** The live progress ladder of one run. */
data class InvestigationProgress(
    val jobId: String,
    val root: String,
    val status: String,
    val startedAt: Long,
    val issue: String,
    val deployment: String,
    val stages: List<StageProgress>,
    val reads: List<String> = emptyList(),
    val outcome: String? = null,
    val error: String? = null,
    val updatedAt: Long? = null,
)

data class StageProgress(
    val id: String?,
    val label: String,
    val status: String = "waiting",
    val detail: String = "",
)
