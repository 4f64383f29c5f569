package investigation

import com.altatix.client.response.EdgeResponse
import com.altatix.client.response.FlowNodeResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import java.nio.file.Path

/** The code index of the open folder; the host program hands it in. Paths are relative to [rootPath]. */
interface CodeIndex {
    fun indexedFiles(): List<IndexedFileResponse>

    fun readFile(path: String): ByteArray

    fun fileSymbols(path: String): List<SymbolResponse>

    fun search(query: String, maxResults: Int): SearchResponse

    /** The call links that end at [symbolId] ([callers]) or start from it. */
    fun edgesOf(symbolId: String, callers: Boolean): List<EdgeResponse>

    fun flowNode(id: String): FlowNodeResponse?

    fun rootPath(): Path
}
