package com.altatix.client.response

/** A declaration of the index; lines are 1-based and inclusive. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)

/** An indexed file with the SHA-256 of its bytes; [skipped] says why it was not indexed. */
data class IndexedFileResponse(
    val path: String,
    val hash: String,
    val skipped: String? = null,
)

/** A span of a file that a tool showed. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val label: String? = null,
)

data class SearchHit(
    val file: String,
    val startLine: Int,
    val symbolId: String? = null,
)

data class SearchResponse(
    val hits: List<SearchHit>,
)

/** A link of the call graph between two symbol ids. */
data class EdgeResponse(
    val from: String,
    val to: String,
    val type: String,
)

data class FlowNodeResponse(
    val id: String,
    val file: String,
)
