package com.altatix.client.investigator

/** What a report shows: its stack frames resolved against the index, exceptions and messages. */
data class InvestigationScene(
    val frames: List<SceneFrame> = emptyList(),
    val exceptions: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val terms: List<String> = emptyList(),
    val framesNotShown: Int = 0,
) {
    /** Frames that resolved to a local file. */
    val appFrames: Int get() = frames.count { it.resolvedFile != null }
}

data class SceneFrame(
    val lineIndex: Int,
    val text: String,
    val file: String,
    val line: Int,
    val resolvedFile: String? = null,
    val resolvedSymbol: String? = null,
    val candidateCount: Int = 0,
)

/** Asks for the scene of a report's text. */
data class SceneRequest(
    val root: String,
    val issue: String,
)
