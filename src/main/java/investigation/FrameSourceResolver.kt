package investigation

import com.altatix.investigator.evidence.Candidate
import com.altatix.investigator.evidence.SourceResult
import com.altatix.investigator.intake.FrameMatcher
import com.altatix.investigator.intake.ReportFrame

/**
 * Turns already-matched report frames into one [SourceResult]: a candidate for each frame whose
 * [FrameMatcher.Match] resolved to a single local file and an indexed declaration, and a note for
 * every other frame. An ambiguous file (several local files share the name) is declined rather
 * than guessed.
 */
class FrameSourceResolver(
    private val matches: List<Pair<ReportFrame, FrameMatcher.Match>>,
    private val unmatchedCount: Int,
) : SourceResultProvider {

    override fun getSourceResult(): SourceResult {
        val notes = mutableListOf<String>()
        // matches holds only the frames that were matched; the rest are reported here as a single
        // count.
        if (unmatchedCount > 0) {
            notes += "Only the first ${matches.size} stack frames were matched to local source " +
                "($unmatchedCount more were not); the complete trace remains in the report."
        }
        // index is the frame's position in matches, so evidence is numbered from 1 and rank from
        // 0: the first frame gives "#1" and rank 0. Declined frames still use up their index.
        val candidates = matches.mapIndexedNotNull { index, (frame, match) ->
            val location = "${frame.frame.file}:${frame.frame.line}"
            // The checks run in order: zero or several files are ruled out before symbol is read.
            // A symbol found in one of several same-named files is therefore still declined.
            when {
                match.candidates == 0 -> {
                    notes += "$location: no local source (a library, generated code, or another repository)."
                    null
                }
                match.candidates > 1 -> {
                    notes += "$location: ${match.candidates} local files share that name; left unresolved."
                    null
                }
                match.symbol == null -> {
                    notes += "$location: no indexed declaration covers that line in ${match.file}."
                    null
                }
                else -> Candidate(
                    symbol = match.symbol,
                    reason = "Stack frame #${index + 1} · $location",
                    priority = Candidate.FRAME,
                    order = index,
                )
            }
        }
        return SourceResult(candidates, notes)
    }
}
