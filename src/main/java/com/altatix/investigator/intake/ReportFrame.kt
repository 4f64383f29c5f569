/*
 * Pairs a parsed stack frame with its report line index and text.
 */
package com.altatix.investigator.intake

import com.altatix.logindexer.model.StackFrame

data class ReportFrame(
    val lineIndex: Int,
    val text: String,
    val frame: StackFrame,
)
