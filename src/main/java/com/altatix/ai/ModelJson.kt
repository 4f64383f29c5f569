package com.altatix.ai

object ModelJson {
    /** The JSON object in a model's reply, a ``` fence stripped; null where there is none. */
    fun normalize(reply: String): String? {
        val text = reply.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start < 0 || end < start) null else text.substring(start, end + 1)
    }
}
