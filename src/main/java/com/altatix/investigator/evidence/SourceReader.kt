/*
 * Walks the picks in budget order. For each pick it resolves the indexed file, reads and
 * hash-checks the bytes, slices the declaration's lines, and admits them only if both byte budgets
 * allow. One running total covers all admitted text, so earlier picks claim space before later
 * ones.
 */
package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.response.IndexedFileResponse
import investigation.CodeIndex
import investigation.Sha256Hasher
import investigation.SymbolLookup

/**
 * Turns budget-selected [EvidenceBudget.Pick]s into [InvestigationEvidence]: each entry is the
 * exact lines of a resolved declaration, labelled with that declaration's name and its file's
 * content hash. A file whose bytes no longer hash to the indexed value is skipped and noted
 * in the coverage.
 */
internal class SourceReader(
    private val index: CodeIndex,
    private val files: Map<String, IndexedFileResponse>,
) {

    fun readSources(picks: List<EvidenceBudget.Pick>, ids: Iterator<String>): Read {
        val coverage = mutableListOf<String>()
        val evidence = mutableListOf<InvestigationEvidence>()
        val contents = mutableMapOf<String, ByteArray?>()
        var totalBytes = 0
        var oversized = 0

        for (pick in picks) {
            val symbol = pick.symbol
            // A pick whose file is missing from the file map is dropped without a coverage note.
            val file = files[symbol.file] ?: continue
            // Several declarations from one file reuse one read. getOrPut treats a stored null as
            // absent, so an unreadable file is tried again for each of its picks.
            val bytes = contents.getOrPut(file.path) {
                runCatching { index.readFile(file.path) }.getOrNull()
            }
            if (bytes == null) {
                coverage += "${file.path} could not be read."
                continue
            }
            if (Sha256Hasher.sha256Hex(bytes) != file.hash) {
                coverage += "${file.path} changed since indexing; its declarations were not read. Reindex and investigate again."
                continue
            }

            val sourceLines = bytes.toString(Charsets.UTF_8).lines()
            // Lines are 1-based and inclusive: startLine 3 and endLine 5 take subList(2, 5), which
            // is three lines. A range outside the file is skipped without a note.
            if (symbol.startLine < 1 || symbol.endLine > sourceLines.size || symbol.endLine < symbol.startLine) {
                continue
            }
            val lines = sourceLines.subList(symbol.startLine - 1, symbol.endLine).joinToString("\n")
            val size = lines.toByteArray(Charsets.UTF_8).size

            // Whole declarations or nothing; the ones over budget are counted in the coverage.
            if (size > MAX_EVIDENCE_BYTES || totalBytes + size > MAX_TOTAL_BYTES) {
                // The loop continues after a skip, so once 160 KiB are admitted a 40 KiB
                // declaration is dropped, but a later 20 KiB one still fits.
                oversized++
                continue
            }
            totalBytes += size

            // An id is drawn only for admitted evidence, so at most picks.size ids are taken; an
            // exhausted iterator throws.
            evidence += InvestigationEvidence(
                id = ids.next(),
                kind = "source",
                label = SymbolLookup.qualifiedName(symbol),
                text = lines,
                file = file.path,
                startLine = symbol.startLine,
                endLine = symbol.endLine,
                hash = Sha256Hasher.sha256Hex(bytes),
                reason = pick.reasons.joinToString(" · "),
            )
        }

        if (oversized > 0) {
            coverage += "$oversized whole declarations were left out by the evidence size budget. " +
                "The model may still read them with read_code; or narrow the report to their names in a new investigation."
        }
        // distinct() folds the repeated note written for each pick in the same unreadable or
        // changed file.
        return Read(evidence, coverage.distinct())
    }

    data class Read(
        val evidence: List<InvestigationEvidence>,
        val coverage: List<String>,
    )

    companion object {
        /**
         * The total allows at most four entries of the per-entry maximum.
         */
        private const val MAX_EVIDENCE_BYTES = 48 * 1024
        private const val MAX_TOTAL_BYTES = 192 * 1024
    }
}
