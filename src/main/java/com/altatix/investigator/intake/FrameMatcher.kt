package com.altatix.investigator.intake

import com.altatix.client.response.SymbolResponse
import investigation.SymbolLookup

/**
 * Maps a frame's file hints onto the indexed sources. A frame resolves to a file (and symbol)
 * only when exactly one indexed path matches; otherwise only the candidate count is reported.
 */
class FrameMatcher(
    private val files: Set<String>,
    private val outlines: SymbolLookup,
) {
    /**
     * A path matches when it equals the frame's file or suffix, ends with "/" plus the suffix, or
     * is a trailing segment of the frame's file.
     */
    fun findMatch(reportFrame: ReportFrame): Match {
        val frame = reportFrame.frame
        val matching =
            files.filter { file ->
                file == frame.file ||
                    file == frame.suffix ||
                    file.endsWith("/${frame.suffix}") ||
                    frame.file.endsWith("/$file")
            }
        // Fall back to matching on the bare file name.
        val candidates =
            matching.ifEmpty {
                // Splits on both '/' and '\\', so "C:\src\Foo.kt" yields "Foo.kt".
                val name = frame.file.substringAfterLast('/').substringAfterLast('\\')
                files.filter { it.substringAfterLast('/') == name }
            }
        // No match and several matches both give no file and no symbol; only the count is kept.
        if (candidates.size != 1) {
            return Match(file = null, symbol = null, candidates = candidates.size)
        }
        val file = candidates.single()
        return Match(file, outlines.symbolAt(file, frame.line), candidates = 1)
    }

    data class Match(
        val file: String?,
        val symbol: SymbolResponse?,
        val candidates: Int,
    )
}
