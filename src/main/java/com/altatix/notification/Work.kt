package com.altatix.notification

/** A piece of background work shown in the host's notification center. */
data class Work(
    val kind: String,
    val title: String,
    val root: String,
)
