package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** A tool call the model asked for. */
data class ToolCall(
    val name: String,
    val arguments: JsonNode,
)

/** What a tool was asked, as the activity log shows it. */
data class ToolRead(
    val tool: String,
    val arguments: String,
)

enum class ToolStatus { SUCCESS, ERROR }

/** A tool's answer: the text the model reads and typed outputs ("locations": List<CodeLocation>). */
data class ToolResult(
    val status: ToolStatus,
    val text: String,
    val outputs: List<ToolOutput> = emptyList(),
)

data class ToolOutput(
    val kind: String,
    val value: Any?,
)
