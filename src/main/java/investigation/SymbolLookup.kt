package investigation

import com.altatix.client.response.SymbolResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * Looks up the symbols of a file. Because a file's symbols are requested many times, this cache
 * remembers them so the index is queried once per file.
 */
class SymbolLookup(private val index: CodeIndex) {
    // Computed at most once per path: a failed query is remembered as the empty result rather
    // than being re-asked.
    private val symbolsByPath = ConcurrentHashMap<String, List<SymbolResponse>>()

    /**
     * Concurrent callers for the same path share one computation. The failure result is cached the
     * same as a success.
     */
    fun symbolsIn(path: String): List<SymbolResponse> =
        symbolsByPath.computeIfAbsent(path) { runCatching { index.fileSymbols(it) }.getOrDefault(emptyList()) }

    /**
     * The tightest symbol enclosing [line] in [path], or null when the line is outside every
     * declaration.
     */
    fun symbolAt(path: String, line: Int): SymbolResponse? =
        symbolsIn(path).filter { it.startLine <= line && it.endLine >= line }.minByOrNull { it.endLine - it.startLine }

    /** The symbol [id] declared in [path] itself, or null when there is none. */
    fun findSymbol(path: String, id: String): SymbolResponse? =
        symbolsIn(path).firstOrNull { it.id == id }

    companion object {
        /**
         * trim('.') drops the separator when owner is empty: owner "" and name "run" give "run",
         * not ".run".
         */
        fun qualifiedName(symbol: SymbolResponse): String =
            "${symbol.owner}.${symbol.name}".trim('.')
    }
}
