// Stand-in for the host program's code index (investigation.CodeIndex): it indexes the files of one
// folder when it is made, finds declarations by a line scan with brace matching (indentation for
// Python), searches by substring and links declarations by the names their bodies call.
package stubs

import com.altatix.client.response.EdgeResponse
import com.altatix.client.response.FlowNodeResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import investigation.CodeIndex
import investigation.Sha256Hasher
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

class FolderCodeIndex(root: Path) : CodeIndex {
    private val root: Path = root.toRealPath()

    private val contents: Map<String, ByteArray> = Files.walk(this.root).use { paths ->
        paths.filter { it.isRegularFile() }
            .map { this.root.relativize(it).toString().replace('\\', '/') }
            .filter { path -> path.split('/').none { it.startsWith(".") || it == "target" || it == "build" } }
            .sorted().toList()
    }.associateWith { readFile(it) }

    private val files: List<IndexedFileResponse> = contents.map { (path, bytes) ->
        val skipped = when {
            bytes.size > 1024 * 1024 -> "larger than 1 MiB"
            bytes.take(8000).contains(0) -> "binary"
            else -> null
        }
        IndexedFileResponse(path, Sha256Hasher.sha256Hex(bytes), skipped)
    }

    private val lines: Map<String, List<String>> =
        files.filter { it.skipped == null }.associate { it.path to contents.getValue(it.path).toString(Charsets.UTF_8).lines() }

    private val symbols: Map<String, List<SymbolResponse>> = lines.mapValues { (path, text) -> declarations(path, text) }

    private val edges: List<EdgeResponse> = symbols.values.flatten().let { all ->
        all.flatMap { caller ->
            val body = lines.getValue(caller.file).subList(caller.startLine, caller.endLine).joinToString("\n")
            all.filter { it !== caller && Regex("""\b${Regex.escape(it.name)}\s*\(""").containsMatchIn(body) }
                .map { EdgeResponse(caller.id, it.id, "call") }
        }
    }

    override fun indexedFiles(): List<IndexedFileResponse> = files

    override fun readFile(path: String): ByteArray {
        val file = root.resolve(path).normalize()
        require(file.startsWith(root)) { "$path is outside the folder." }
        return Files.readAllBytes(file)
    }

    override fun fileSymbols(path: String): List<SymbolResponse> = symbols[path].orEmpty()

    override fun search(query: String, maxResults: Int): SearchResponse =
        SearchResponse(
            lines.asSequence().flatMap { (path, text) ->
                text.withIndex().filter { it.value.contains(query, ignoreCase = true) }.map { (index, _) ->
                    val line = index + 1
                    val symbol = symbols[path].orEmpty().filter { line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
                    SearchHit(path, line, symbol?.id)
                }
            }.take(maxResults).toList(),
        )

    override fun edgesOf(symbolId: String, callers: Boolean): List<EdgeResponse> =
        edges.filter { if (callers) it.to == symbolId else it.from == symbolId }

    override fun flowNode(id: String): FlowNodeResponse? =
        symbols.values.flatten().firstOrNull { it.id == id }?.let { FlowNodeResponse(it.id, it.file) }

    override fun rootPath(): Path = root

    private fun declarations(path: String, text: List<String>): List<SymbolResponse> {
        val python = path.endsWith(".py")
        val found = text.withIndex().mapNotNull { (index, line) ->
            val name = (KEYWORD.find(line) ?: JAVA_METHOD.find(line))?.groupValues?.get(1) ?: return@mapNotNull null
            val end = if (python) indentedEnd(text, index) else braceEnd(text, index)
            Triple(name, index + 1, end + 1)
        }
        return found.map { (name, start, end) ->
            val owner = found.filter { (_, s, e) -> s < start && e >= end }.maxByOrNull { it.second }?.first.orEmpty()
            SymbolResponse("$path:$start:$name", name, owner, path, start, end)
        }
    }

    /** The line where the declaration's braces close; without braces, where its parameters or expression end. */
    private fun braceEnd(text: List<String>, start: Int): Int {
        var braces = 0
        var parens = 0
        var opened = false
        for (index in start until text.size) {
            val line = text[index].trimEnd()
            for (char in line) {
                when (char) {
                    '{' -> braces++.also { opened = true }
                    '}' -> braces--
                    '(' -> parens++
                    ')' -> parens--
                }
            }
            if (opened && braces <= 0) return index
            if (!opened && parens <= 0) return if (line.endsWith("=")) indentedEnd(text, index) else index
        }
        return start
    }

    private fun indentedEnd(text: List<String>, start: Int): Int {
        val indent = text[start].indexOfFirst { !it.isWhitespace() }
        var end = start
        for (index in start + 1 until text.size) {
            if (text[index].isBlank()) continue
            if (text[index].indexOfFirst { !it.isWhitespace() } <= indent) break
            end = index
        }
        return end
    }

    private companion object {
        const val MODIFIERS = "public|private|protected|internal|static|final|abstract|open|override|suspend|data|sealed|inline|synchronized|async"
        val KEYWORD = Regex("""^\s*(?:(?:$MODIFIERS)\s+)*(?:class|interface|object|enum|record|fun|def)\s+(?:<[^>]*>\s*)?(?:\w+\.)?(\w+)""")
        val JAVA_METHOD = Regex("""^\s*(?:(?:public|private|protected|static|final|abstract|synchronized)\s+)+[\w<>\[\],.]+\s+(\w+)\s*\([^;]*$""")
    }
}
