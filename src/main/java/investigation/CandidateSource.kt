package investigation

import com.altatix.investigator.evidence.Candidate
import com.altatix.investigator.evidence.SourceResult

/**
 * Runs [terms] as code searches and maps each hit to a symbol: the one named by the hit's
 * symbol id, or else the one at the hit's file and start line. A hit with no such symbol is
 * skipped. [label] names the signal in each candidate's evidence line; [priority] and the hit's
 * rank within its search are passed on to each candidate.
 */
internal class CandidateSource(
    private val searchClient: CodeIndex,
    private val symbolLookup: SymbolLookup,
    private val terms: List<String>,
    private val priority: Int,
    private val label: String,
) : SourceResultProvider {
    override fun getSourceResult(): SourceResult {
        val notes = mutableListOf<String>()
        val candidates = mutableListOf<Candidate>()
        // Repeated terms are searched only once, so one term cannot add the same hit twice.
        for (term in terms.distinct()) {
            // A failed search becomes a note and counts as no hits, so the remaining terms still
            // run.
            val hits = runCatching { searchClient.search(term, maxResults = 8).hits }
                .getOrElse {
                    notes += "$label '$term' could not be searched."
                    emptyList()
                }
            // Eight hits means the cap was reached, so further matches may exist.
            if (hits.size >= 8) {
                notes += "$label '$term': the best ${hits.size} matches were considered; narrower words would reach others."
            }
            // hitIndex is the 0-based rank within this term's results.
            hits.forEachIndexed { hitIndex, hit ->
                val symbol = (
                    hit.symbolId?.let { symbolLookup.findSymbol(hit.file, it) }
                        ?: symbolLookup.symbolAt(hit.file, hit.startLine)
                    ) ?: return@forEachIndexed
                candidates += Candidate(symbol, reason = "$label: $term", priority = priority, order = hitIndex)
            }
        }
        return SourceResult(candidates, notes)
    }
}
