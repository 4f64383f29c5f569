package investigation

import com.altatix.investigator.intake.ReportFrame
import com.altatix.investigator.intake.ReportSignals

/**
 * Parses the raw report lines into the structured [ReportSignals].
 */
class FrameSignalParser : SignalSource {
  /**
   * One malformed line number discards every frame, not only the bad one.
   */
  override fun collectSignals(lines: List<String>): ReportSignals = try {
    // Each frame's line number is used directly as an index into lines.
    val frames = FrameIndexer.findFrames(lines).map { (lineNumber, frame) ->
      ReportFrame(
        lineIndex = lineNumber,
        text = lines[lineNumber].trim(),
        frame = frame,
      )
    }
    ReportSignals(frames = frames)
  } catch (e: NumberFormatException) {
    // A malformed line number skips stack matching and is reported as a limitation.
    ReportSignals(notes = listOf("A stack location had an invalid line number; stack matching was skipped."))
  }
}
