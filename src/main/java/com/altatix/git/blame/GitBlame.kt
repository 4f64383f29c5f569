package com.altatix.git.blame

/** One commit that last changed [lines] of a span; [time] is in epoch milliseconds. */
data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val lines: List<Int>,
    val subject: String,
    val body: String,
)
