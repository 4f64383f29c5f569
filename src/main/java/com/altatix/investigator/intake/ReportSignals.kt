/*
 * Combines signals from several extractors into one value, which plus can fold starting from NONE.
 */
package com.altatix.investigator.intake

/**
 * Signals extracted from a report's text.
 *
 * `frames` are resolved against the index; the strings feed exact searches.
 */
data class ReportSignals(
    val frames: List<ReportFrame> = emptyList(),
    val exceptions: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val terms: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
) {
    /**
     * Order is exceptions, then messages, then terms; a string in several lists counts once before
     * the limit applies.
     */
    fun exactSearches(limit: Int): List<String> =
        (exceptions + messages + terms).distinct().take(limit)

    /**
     * String lists are de-duplicated, keeping first occurrences; frames and notes keep every
     * entry, repeats included.
     */
    operator fun plus(other: ReportSignals): ReportSignals =
        ReportSignals(
            frames = frames + other.frames,
            exceptions = (exceptions + other.exceptions).distinct(),
            messages = (messages + other.messages).distinct(),
            terms = (terms + other.terms).distinct(),
            notes = notes + other.notes,
        )

    companion object {
        val NONE = ReportSignals()
    }
}
