package com.altatix.logindexer.model

/** A stack frame's location: the file as printed, its package path ([suffix]) and the line. */
data class StackFrame(
    val file: String,
    val suffix: String,
    val line: Int,
)
