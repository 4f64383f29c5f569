package com.altatix.investigator.evidence

/**
 * Candidates found by a source, with notes on what it could not cover.
 */
data class SourceResult(
    val candidates: List<Candidate>,
    val coverage: List<String> = emptyList(),
) {
    companion object {
        /**
         * Shared empty result with no candidates and no coverage notes.
         */
        val NONE = SourceResult(emptyList())
    }
}
