package com.altatix.investigator.intake

import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.SceneFrame
import investigation.CodeIndex
import investigation.ExceptionSignalExtractor
import investigation.FrameSignalParser
import investigation.SignalSource
import investigation.SymbolLookup
import investigation.TextSignalExtractor

/**
 * Reads a report against the index.
 *
 * The extractors collect signals from the report's lines; the frames among them are then resolved
 * against the set of indexed files.
 */
class SceneReader(
    private val extractors: List<SignalSource> = defaultExtractors,
) {
    data class Read(
        val scene: InvestigationScene,
        val signals: ReportSignals,
        val matches: List<Pair<ReportFrame, FrameMatcher.Match>>,
    )

    fun read(
        text: String,
        index: CodeIndex,
        lookup: SymbolLookup = SymbolLookup(index),
    ): Read {
        val lines = text.lines()
        /**
         * Extractors run in list order over the same lines; earlier extractors' strings come first
         * and later duplicates are dropped.
         */
        val signals =
            extractors.fold(ReportSignals.NONE) { acc, extractor ->
                acc + extractor.collectSignals(lines)
            }

        // Candidates are the paths of all indexed files that were not skipped.
        val matcher = FrameMatcher(index.indexedFiles().filter { it.skipped == null }.mapTo(mutableSetOf()) { it.path }, lookup)
        // At most 40 frames are resolved; the rest are only counted.
        val matches =
            signals.frames
                .take(40)
                .map { frame -> frame to matcher.findMatch(frame) }

        /**
         * candidateCount is 0 both for a unique match and for no match; only frames with more than
         * one candidate report a count.
         */
        val frames =
            matches.map { (frame, match) ->
                SceneFrame(
                    lineIndex = frame.lineIndex,
                    text = frame.text,
                    file = frame.frame.file,
                    line = frame.frame.line,
                    resolvedFile = match.file,
                    resolvedSymbol = match.symbol?.let { SymbolLookup.qualifiedName(it) },
                    candidateCount = if (match.candidates > 1) match.candidates else 0,
                )
            }

        val scene =
            InvestigationScene(
                frames = frames,
                exceptions = signals.exceptions,
                messages = signals.messages,
                terms = signals.terms,
                framesNotShown = (signals.frames.size - 40).coerceAtLeast(0),
            )

        return Read(scene, signals, matches)
    }

    companion object {
        private val defaultExtractors: List<SignalSource> =
            listOf(FrameSignalParser(), ExceptionSignalExtractor(), TextSignalExtractor())
    }
}
