package com.altatix.ai

/** The model a call goes to, and whether it may think before answering. */
data class ModelChoice(
    val model: String,
    val thinking: Boolean = false,
)
