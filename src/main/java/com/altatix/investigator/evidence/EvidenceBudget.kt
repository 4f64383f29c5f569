package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse

/**
 * Orders the candidates by priority, then by order, merges candidates for the same symbol
 * while keeping every distinct reason, and caps the count at [maxItems].
 */
internal class EvidenceBudget(private val maxItems: Int = 24) {

    fun select(candidates: List<Candidate>): Selection {
        // LinkedHashMap keeps first-admission order, so the cap drops the latest-sorted symbols.
        val merged = LinkedHashMap<String, Pick>()
        candidates
            .sortedWith(compareBy({ it.priority }, { it.order }))
            .forEach { candidate ->
                val existing = merged[candidate.symbol.id]
                merged[candidate.symbol.id] = when (existing) {
                    // The first-sorted candidate sets the pick's priority; later duplicates only
                    // add reasons, and a repeated reason is kept once.
                    null -> Pick(candidate.symbol, listOf(candidate.reason), candidate.priority)
                    else -> existing.copy(reasons = (existing.reasons + candidate.reason).distinct())
                }
            }

        val ordered = merged.values.toList()
        // With 30 distinct symbols and maxItems 24, 24 are kept and 6 are reported omitted. With
        // fewer symbols, omitted is 0, never negative.
        return Selection(ordered.take(maxItems), omitted = (ordered.size - maxItems).coerceAtLeast(0))
    }

    data class Pick(
        val symbol: SymbolResponse,
        val reasons: List<String>,
        val priority: Int,
    )

    data class Selection(
        val picks: List<Pick>,
        val omitted: Int,
    )
}
