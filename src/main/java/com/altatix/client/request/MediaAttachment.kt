package com.altatix.client.request

/** A file attached to a report. */
class MediaAttachment(
    val name: String,
    val mediaType: String,
    val bytes: ByteArray,
)
