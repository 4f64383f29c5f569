package investigation

import com.altatix.client.investigator.PointedCode
import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.evidence.Candidate
import com.altatix.investigator.evidence.SourceResult

/**
 * Turns the code the user pointed at into candidates: a pointed symbol, the declarations of a
 * pointed file, or those of the first 40 files of a pointed folder. Anything that cannot be found
 * in the index produces a note instead of a candidate.
 */
class PointedCodeSource(
    private val symbols: SymbolLookup,
    private val filePaths: Set<String>,
    private val pointedCodes: List<PointedCode>,
) : SourceResultProvider {
    override fun getSourceResult(): SourceResult {
        val notes = mutableListOf<String>()
        val candidates = mutableListOf<Candidate>()
        // order runs across all pointed codes, so the candidates keep the user's pointing order over
        // the whole list.
        var order = 0
        pointedCodes.forEach { pointedCode ->
            val symbolId = pointedCode.symbolId
            // A symbol id takes precedence over the path. Otherwise an exact file match is tried
            // before treating the path as a folder.
            val produced = when {
                // A pointed symbol gets priority 0, ahead of the priority 3 given to file and folder
                // declarations.
                symbolId != null -> symbols.findSymbol(pointedCode.path, symbolId)
                    ?.let { listOf(Candidate(it, "You pointed at it: @${pointedCode.label}", priority = Candidate.POINTED, order = order++)) }
                    ?: run {
                        notes.add("@${pointedCode.label} is no longer in the index of ${pointedCode.path}; reindex to have it read.")
                        emptyList()
                    }
                pointedCode.path in filePaths -> {
                    val fileSymbols = symbolsInFile(pointedCode.path)
                    if (fileSymbols.isEmpty()) notes.add("@${pointedCode.path} has no declarations in the index; the model may read it with read_code.")
                    fileSymbols.map {
                        Candidate(it, "In ${pointedCode.path}, which you pointed at", priority = Candidate.POINTED_FILE, order = order++)
                    }
                }
                else -> {
                    // Appending "/" after trimming makes "src" and "src/" both match "src/a.kt"
                    // but not "srcx/a.kt".
                    val prefix = pointedCode.path.trimEnd('/') + "/"
                    // Sorting makes the 40-file cut pick the same files on every run.
                    val underFolder = filePaths.filter { it.startsWith(prefix) }.sorted()
                    if (underFolder.isEmpty()) notes.add("@${pointedCode.path} is not a file or folder of the index.")
                    if (underFolder.size > 40) notes.add(
                        "@${pointedCode.path} holds ${underFolder.size} files; the declarations of the first 40 were considered. " +
                            "Point at a narrower folder or at the files themselves.",
                    )
                    underFolder.take(40).flatMap { filePath ->
                        symbolsInFile(filePath).map {
                            Candidate(it, "In ${pointedCode.path}, which you pointed at", priority = Candidate.POINTED_FILE, order = order++)
                        }
                    }
                }
            }
            candidates.addAll(produced)
        }
        return SourceResult(candidates, notes)
    }

    /**
     * The declarations of a file that contain no other, smaller declaration, in line order.
     */
    private fun symbolsInFile(path: String): List<SymbolResponse> {
        val all = symbols.symbolsIn(path)
        // Only innermost declarations are kept: a class spanning 1-20 with a method at 3-5 yields
        // just the method. Two declarations with identical spans do not exclude each other.
        return all
            .filter { s -> all.none { o -> o !== s && o.startLine >= s.startLine && o.endLine <= s.endLine && (o.startLine != s.startLine || o.endLine != s.endLine) } }
            .sortedBy { it.startLine }
    }
}
