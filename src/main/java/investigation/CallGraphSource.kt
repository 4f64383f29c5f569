package investigation

import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.evidence.Candidate
import com.altatix.investigator.evidence.SourceResult

/**
 * The call-graph source. It follows the call links of the given symbols: the code that calls each
 * of them and the code each of them calls become candidates, at most 8 links per symbol.
 */
class CallGraphSource(
    private val index: CodeIndex,
    private val symbols: SymbolLookup,
    private val symbolResponses: List<SymbolResponse>,
) : SourceResultProvider {
    override fun getSourceResult(): SourceResult {
        val notes = mutableListOf<String>()
        val candidates = symbolResponses.flatMap { symbol ->
            val name = SymbolLookup.qualifiedName(symbol)
            // A failing index query counts as no links for that symbol, so one bad symbol does not
            // fail the whole source.
            val edges = runCatching {
                index.edgesOf(symbol.id, callers = true) + index.edgesOf(symbol.id, callers = false)
            }.getOrDefault(emptyList())
            // Only call edges count toward the limit of 8 and the note. Other edge types are
            // ignored.
            val calls = edges.filter { it.type == "call" }
            if (calls.size > 8) notes.add(
                "$name: 8 of ${calls.size} call links were followed. Ask about the others by name to follow them.",
            )
            // order is the position among the first 8 call links. Links dropped below still use
            // up their rank, so ranks can have gaps.
            calls.take(8).mapIndexedNotNull { i, edge ->
                val isCaller = edge.from == symbol.id
                val otherId = if (isCaller) edge.to else edge.from
                val flowNode = index.flowNode(otherId) ?: return@mapIndexedNotNull null
                // A link whose other end is missing from its file's symbols is dropped without a
                // note.
                val otherSymbol = symbols.findSymbol(flowNode.file, otherId) ?: return@mapIndexedNotNull null
                Candidate(
                    symbol = otherSymbol,
                    reason = if (isCaller) "Called by $name" else "Calls $name",
                    priority = Candidate.NEIGHBOR,
                    order = i,
                )
            }
        }
        return SourceResult(candidates, notes)
    }
}
