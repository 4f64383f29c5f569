/*
 * Tests how evidence is gathered. EvidenceBudget chooses symbols, SourceReader reads their
 * declarations from files, EvidenceLedger numbers the spans the model reads, and
 * AttachmentAnalyzer turns attachments into text. The file-based tests write real files under the
 * per-test TempDir and index them with FolderCodeIndex, so file contents and when they are written
 * relative to indexing decide the results.
 */
package investigation

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.evidence.Candidate
import com.altatix.investigator.evidence.EvidenceBudget
import com.altatix.investigator.evidence.SourceReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.FolderCodeIndex

class EvidenceRulesTest {
    @TempDir
    lateinit var dir: Path

    private fun symbol(name: String, file: String = "a.kt", start: Int = 1, end: Int = 1) = SymbolResponse(name, name, "", file, start, end)

    @Test
    fun `the budget orders by priority, merges a symbol's reasons and counts what it leaves out`() {
        // With room for two items, c and the merged a are kept. The three entries for a count as
        // one symbol: its repeated frame reason appears once, before in the file, and its priority
        // is FRAME. b is the one left out.
        val selection = EvidenceBudget(maxItems = 2).select(
            listOf(
                Candidate(symbol("a"), "in the file", Candidate.POINTED_FILE),
                Candidate(symbol("b"), "planned", Candidate.PLANNED),
                Candidate(symbol("a"), "frame", Candidate.FRAME, order = 5),
                Candidate(symbol("c"), "pointed", Candidate.POINTED, order = 1),
                Candidate(symbol("a"), "frame", Candidate.FRAME, order = 6),
            ),
        )
        assertEquals(listOf("c", "a"), selection.picks.map { it.symbol.id })
        assertEquals(listOf("frame", "in the file"), selection.picks[1].reasons)
        assertEquals(Candidate.FRAME, selection.picks[1].priority)
        assertEquals(1, selection.omitted)
    }

    @Test
    fun `the source reader reads whole declarations and skips a file changed since indexing`() {
        Files.writeString(dir.resolve("a.kt"), "fun a() {\n}\n")
        Files.writeString(dir.resolve("b.kt"), "fun b() {\n    return\n}\n")
        val index = FolderCodeIndex(dir)
        // a.kt is rewritten after the index is built, so SourceReader skips it and records a
        // coverage note instead.
        Files.writeString(dir.resolve("a.kt"), "fun a() {\n    changed()\n}\n")
        val picks = listOf(index.fileSymbols("a.kt").single(), index.fileSymbols("b.kt").single())
            .map { EvidenceBudget.Pick(it, listOf("named", "framed"), 0) }
        val read = SourceReader(index, index.indexedFiles().associateBy { it.path }).readSources(picks, listOf("E5").iterator())
        val evidence = read.evidence.single()
        assertEquals(listOf("E5", "b", "fun b() {\n    return\n}", "b.kt", "named · framed"), listOf(evidence.id, evidence.label, evidence.text, evidence.file, evidence.reason))
        assertEquals(1 to 3, evidence.startLine to evidence.endLine)
        assertEquals(listOf("a.kt changed since indexing; its declarations were not read. Reindex and investigate again."), read.coverage)
    }

    @Test
    fun `the ledger gives new spans the next ids, once each, and reuses evidence that covers them`() = runBlocking {
        Files.writeString(dir.resolve("a.kt"), (1..10).joinToString("\n") { "line $it" })
        val ledger = EvidenceLedger(
            FolderCodeIndex(dir),
            listOf(InvestigationEvidence("E3", "source", file = "a.kt", startLine = 1, endLine = 4), InvestigationEvidence("E7", "reported")),
        )
        val cited = ledger.record(
            "read_code", "a.kt",
            listOf(CodeLocation("a.kt", 2, 3), CodeLocation("a.kt", 5, 6), CodeLocation("a.kt", 5, 6), CodeLocation("a.kt", 9, 40), CodeLocation("gone.kt", 1, 1)),
        )
        assertEquals(listOf("E3", "E8"), cited.map { it.first })
        assertEquals(listOf("E9"), ledger.record("search_code", "x", listOf(CodeLocation("a.kt", 10, 10))).map { it.first })
        assertEquals(listOf("E8"), ledger.record("read_code", "again", listOf(CodeLocation("a.kt", 5, 6))).map { it.first })
        // The snapshot holds only what the ledger added: the read lines as text, kind read, and a
        // reason naming the tool and its argument.
        val read = ledger.snapshot()
        assertEquals(listOf("E8", "E9"), read.map { it.id })
        assertEquals(listOf("line 5\nline 6", "read", "Read by the model: read_code a.kt"), listOf(read[0].text, read[0].kind, read[0].reason))
    }

    @Test
    fun `an attached text is read here up to 256 KiB and refused past it`() = runBlocking {
        val analyzer = AttachmentAnalyzer()
        // 262144 bytes, exactly 256 KiB, is read in full; one byte more is refused with 413.
        val full = analyzer.prepareAttachments(listOf(MediaAttachment("full.log", "text/plain", ByteArray(262144) { 'a'.code.toByte() })))
        assertEquals(262144, full.single().text!!.length)
        val over = MediaAttachment("over.log", "text/plain", ByteArray(262145) { 'a'.code.toByte() })
        assertEquals(413, assertThrows<ErrorCodeException> { runBlocking { analyzer.prepareAttachments(listOf(over)) } }.code)
        val sheet = MediaAttachment("rows.csv", "text/csv", "a,b\n1,2\n".toByteArray())
        val screenshot = MediaAttachment("shot.png", "image/png", byteArrayOf(1, 2))
        // The CSV becomes a Sheet header line with tab-separated rows and no trailing newline, and
        // the PNG gets no text.
        val prepared = analyzer.prepareAttachments(listOf(sheet, screenshot))
        assertEquals("Sheet rows.csv\na\tb\n1\t2", prepared[0].text)
        assertNull(prepared[1].text)
    }
}
