package com.altatix.client.response

/** A document read as text, or as sheets of rows; [truncated] when it was cut short. */
data class DocumentPreview(
    val text: String = "",
    val sheets: List<DocumentSheet> = emptyList(),
    val truncated: Boolean = false,
)

data class DocumentSheet(
    val name: String,
    val rows: List<List<String>>,
    val truncated: Boolean = false,
)
