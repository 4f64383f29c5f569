/*
 * Gives the model read-only tools over the open folder. Each concrete tool parses its JSON
 * arguments in read, and ReadTool runs that on the IO dispatcher, turning any exception into an
 * ERROR result that starts with the tool's name. A successful result carries the text shown to the
 * model, plus a "locations" output listing the CodeLocation spans that text shows. read_code,
 * search_code and list_files go through CodeIndex, git_history opens a blame of the project root
 * on each call, and find_tests asks a TestFinder. All of them share ReadTool's argument and
 * formatting helpers.
 */
package investigation

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The read-only tools over the open folder that ToolProvider offers the model. */
internal abstract class ReadTool(
    override val name: String,
    override val description: String,
    override val parameters: JsonObjectSchema,
) : AgentTool {
    override val effect = ToolEffect.READS

    override suspend fun invokeWithEvidence(call: ToolCall): ToolResult =
        runInterruptible(Dispatchers.IO) {
            // runInterruptible lets cancelling the caller interrupt a blocking read, and
            // runCatching catches anything read throws, including a NumberFormatException from
            // lineRange, so the call returns an ERROR result instead of throwing.
            runCatching { read(call) }.getOrElse { ToolResult(ToolStatus.ERROR, "$name failed: ${it.message}") }
        }

    protected abstract fun read(call: ToolCall): ToolResult

    /**
     * Trims the named argument and treats a missing or blank value as null, so a path of "  "
     * counts as not given.
     */
    protected fun ToolCall.text(key: String): String? = arguments.get(key)?.asString()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Wraps a successful text together with the spans it shows, under the output key "locations".
     */
    protected fun shown(text: String, locations: List<CodeLocation>) =
        ToolResult(ToolStatus.SUCCESS, text, listOf(ToolOutput("locations", locations)))

    /** Lines of files as "path:line: text", each a one-line location; [none] when there are none. */
    protected fun shownLines(none: String, lines: List<Pair<CodeLocation, String>>) =
        if (lines.isEmpty()) shown(none, emptyList())
        else shown(lines.joinToString("\n") { (at, text) -> "${at.file}:${at.startLine}: $text" }, lines.map { it.first })

    /**
     * An ERROR result with no locations, for arguments the tool cannot act on.
     */
    protected fun refused(text: String) = ToolResult(ToolStatus.ERROR, text)

    /** "12-40" or "12" as a 1-based line range; null when [lines] is null. */
    protected fun lineRange(lines: String?): IntRange? = lines?.let {
        // A single number gives one part, so "12" becomes 12..12; a text with several dashes takes
        // its first and last parts, and a non-number such as "12-" throws.
        val parts = it.split('-').map { part -> part.trim().toInt() }
        parts.first()..parts.last()
    }
}

/**
 * Answers the asked lines with their numbers, never more than MAX_LINES at once, and adds a note
 * when lines were held back.
 */
internal class ReadFileTool(private val index: CodeIndex) : ReadTool(
    "read_code",
    "Read a file of the open folder, or some of its lines, with line numbers.",
    JsonObjectSchema.builder()
        .addStringProperty("path", "file path relative to the folder")
        .addStringProperty("lines", "optional line range such as 40-90")
        .required("path").build(),
) {
    override fun read(call: ToolCall): ToolResult {
        val path = call.text("path") ?: return refused("read_code needs a path.")
        val lines = index.readFile(path).toString(Charsets.UTF_8).lines()
        // Without a range, the first MAX_LINES lines are asked for.
        val asked = lineRange(call.text("lines")) ?: 1..minOf(lines.size, MAX_LINES)
        val start = asked.first.coerceAtLeast(1)
        // The end is cut three ways: by the asked end, by the file's last line and by MAX_LINES
        // from the start. For a 1000-line file asked "40-900", end is min(900, 1000, 439) = 439.
        val end = minOf(asked.last, lines.size, start + MAX_LINES - 1)
        // A reversed range such as "90-40", or a start past the file's end, leaves start above end
        // and is refused.
        if (start > end) return refused("$path has ${lines.size} lines; ${asked.first}-${asked.last} is outside it.")
        val text = InvestigationPrompts.numberLines(lines.subList(start - 1, end).joinToString("\n"), start)
        val more = if (end < asked.last || (end < lines.size && call.text("lines") == null)) "\n(${lines.size} lines in all; ask for more by range.)" else ""
        return shown("$path\n$text$more", listOf(CodeLocation(path, start, end)))
    }

    private companion object {
        const val MAX_LINES = 400
    }
}

internal class SearchCodeTool(private val index: CodeIndex) : ReadTool(
    "search_code",
    "Search the open folder's code for a name or words; answers the matching lines.",
    JsonObjectSchema.builder().addStringProperty("query", "the name or words to find").required("query").build(),
) {
    override fun read(call: ToolCall): ToolResult {
        val query = call.text("query") ?: return refused("search_code needs a query.")
        val hits = index.search(query, maxResults = 20).hits
        // Each hit file is read once, even when it has several hits; a file that fails to read
        // gives no lines, so its hits show empty text instead of failing the whole search.
        val files = hits.map { it.file }.distinct()
            .associateWith { runCatching { index.readFile(it).toString(Charsets.UTF_8).lines() }.getOrDefault(emptyList()) }
        return shownLines(
            "No match for $query.",
            hits.map { CodeLocation(it.file, it.startLine, it.startLine) to files.getValue(it.file).getOrElse(it.startLine - 1) { "" }.trim() },
        )
    }
}

internal class ListFilesTool(private val index: CodeIndex) : ReadTool(
    "list_files",
    "List the indexed files of the open folder, or of one of its folders.",
    JsonObjectSchema.builder().addStringProperty("folder", "optional folder relative to the open folder").build(),
) {
    override fun read(call: ToolCall): ToolResult {
        // Normalizes the folder to one trailing slash, so "src", "src/" and "src//" all become
        // "src/". Matching by that prefix keeps "srcx/a.kt" out.
        val folder = call.text("folder")?.trimEnd('/')?.plus("/")
        // Files the index marks as skipped are left out, and the rest are sorted by path.
        val files = index.indexedFiles().filter { it.skipped == null }.map { it.path }
            .filter { folder == null || it.startsWith(folder) }.sorted()
        return shown(files.joinToString("\n").ifEmpty { "No files under $folder." }, emptyList())
    }
}

internal class GitHistoryTool(
    private val repository: GitRepository,
    private val projectRootProvider: () -> Path,
) : ReadTool(
    "git_history",
    "Show the commits that last changed some lines of a file (git blame), with their messages.",
    JsonObjectSchema.builder()
        .addStringProperty("path", "file path relative to the folder")
        .addStringProperty("lines", "line range such as 40-90")
        .required("path", "lines").build(),
) {
    override fun read(call: ToolCall): ToolResult {
        val path = call.text("path") ?: return refused("git_history needs a path.")
        val lines = lineRange(call.text("lines")) ?: return refused("git_history needs lines.")
        // A blame of the current project root is opened for this call and closed by use. A null
        // result counts as no history, and entries without a sha are dropped.
        val blames = repository.blame(projectRootProvider()).use { it.blameRange(path, lines.first, lines.last) }
            ?.filter { it.sha != null }.orEmpty()
        if (blames.isEmpty()) return refused("$path has no history for lines ${lines.first}-${lines.last}.")
        // Each entry shows the first 10 characters of its sha, its author and its line numbers,
        // then its subject and any nonblank body.
        val text = blames.joinToString("\n\n") { blame ->
            "${blame.sha!!.take(10)} · ${blame.author} · lines ${blame.lines.joinToString(", ")}\n${blame.subject}" +
                if (blame.body.isBlank()) "" else "\n${blame.body}"
        }
        // The location is the whole asked range, not only the lines the entries name.
        return shown(text, listOf(CodeLocation(path, lines.first, lines.last)))
    }
}

internal class FindTestsTool(private val finder: TestFinder) : ReadTool(
    "find_tests",
    "Find the lines of test files that name a symbol.",
    JsonObjectSchema.builder().addStringProperty("symbol", "the function, class or other name").required("symbol").build(),
) {
    override fun read(call: ToolCall): ToolResult {
        val symbol = call.text("symbol") ?: return refused("find_tests needs a symbol.")
        // Each finding becomes a one-line location at its line, shown with its text.
        return shownLines("No test names $symbol.", finder.find(symbol).map { CodeLocation(it.path, it.line, it.line) to it.text })
    }
}
