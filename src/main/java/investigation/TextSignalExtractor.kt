package investigation

import com.altatix.investigator.intake.ReportSignals

/**
 * Pulls the not-so-structured bits of a report - symbol-shaped words and quoted snippets a
 * reporter pasted verbatim - using regex only.
 */
internal class TextSignalExtractor : SignalSource {
    override fun collectSignals(lines: List<String>): ReportSignals {
        val codeSnippets = mutableListOf<String>()
        val symbols = mutableListOf<String>()
        for (line in lines) {
            // Stack-frame lines are skipped entirely.
            if (STACK_FRAME_REGEX.containsMatchIn(line)) continue
            // Each alternative has its own group and the unmatched ones capture empty, so the
            // first non-empty group is the quoted text. Length is checked after trimming, so `  ab
            // ` is dropped as two characters.
            QUOTED_TERM_REGEX.findAll(line).forEach { match ->
                match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.trim()?.let { term ->
                    if (term.length in MIN_TERM_LENGTH..MAX_TERM_LENGTH) codeSnippets += term
                }
            }
            IDENTIFIER_REGEX.findAll(line).forEach { match ->
                val term = match.value
                // Stop words are compared lower-cased, so "JavaScript" is excluded too.
                if (term.length in 4..80 && term.lowercase() !in STOP_WORDS) {
                    symbols += term
                }
            }
        }
        // Quoted snippets are reported as error messages. distinct() runs before take(), so the
        // cap counts unique values in first-seen order.
        return ReportSignals(
            messages = codeSnippets.distinct().take(MAX_SIGNALS_PER_KIND),
            terms = symbols.distinct().take(MAX_SIGNALS_PER_KIND),
        )
    }

    companion object {
        // `at ...` and Python's `File "..."` frame lines.
        private val STACK_FRAME_REGEX = Regex("""^\s*(at\s|File ")""")
        // Text wrapped in backticks or quotes; single-quoted text needs at least three characters.
        private val QUOTED_TERM_REGEX = Regex("""`([^`\n]+)`|"([^"\n]+)"|'([^'\n]{3,})'""")

        // Identifier-shaped words: camelCase, PascalCase with an inner capital, snake_case,
        // dotted member access or calls, and upper-case names containing a digit.
        private val IDENTIFIER_REGEX = Regex(
            """\b(?:[a-z]+[A-Z]\w*|[A-Z][a-z0-9]+[A-Z]\w*|[a-z]+_[a-z_0-9]+|[A-Za-z_]\w*\.[a-z_]\w*\(?|[A-Z][A-Z0-9_]*\d[A-Z0-9_]*)\b"""
        )

        private val STOP_WORDS = setOf(
            "javascript", "typescript", // language names, not code identifiers
            "e.g", "i.e",               // dotted abbreviations that match the dotted shape
        )

        // Length bounds for quoted snippets.
        private const val MIN_TERM_LENGTH = 3
        private const val MAX_TERM_LENGTH = 120
        private const val MAX_SIGNALS_PER_KIND = 8
    }
}
