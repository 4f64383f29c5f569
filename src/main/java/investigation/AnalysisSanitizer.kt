/*
 * Checks and repairs a structured investigation analysis against the evidence it was given, looked
 * up by id. validate reports problems as errors and warnings and changes nothing. normalize trims
 * and case-folds cited ids and word fields, strips pasted line-number prefixes from fix text and
 * points each change at a file and line. sanitize clears, filters, defaults or drops whatever
 * validate warns about, while errors cover missing or oversized content that sanitize leaves as it
 * is. All three methods read the same evidenceById map and never change it.
 */
package investigation

import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationFix
import com.altatix.client.investigator.InvestigationFixChange
import com.altatix.client.investigator.InvestigationRootCause
import com.altatix.investigator.reasoning.Problems

/**
 * Every id lookup in the checks below goes through the map built from the constructor argument.
 */
class AnalysisSanitizer(evidence: List<InvestigationEvidence>) {
    /**
     * When two evidence items share an id, associateBy keeps the last one, so lookups see only
     * that one.
     */
    private val evidenceById = evidence.associateBy { it.id }

    /**
     * Collects every problem in one pass instead of stopping at the first, so the caller gets the
     * whole list at once.
     */
    fun validate(analysis: InvestigationAnalysis): Problems {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        if (analysis.title.isBlank() || analysis.title.length > 200) {
            errors += "title must be present and at most 200 characters."
        }
        if (analysis.summary.isBlank()) errors += "summary is required."
        // The limits are checked together, so any number of oversized lists yields one combined
        // error.
        if (analysis.steps.size > 12 || analysis.hypotheses.size > 6 ||
            analysis.checks.size > 12 || analysis.recovery.size > 8 || analysis.unknowns.size > 20
        ) {
            errors += "At most 12 steps, 6 hypotheses, 12 checks, 8 recovery actions and 20 unknowns."
        }

        analysis.steps.forEachIndexed { index, step ->
            val path = "steps[$index]"
            if (step.title.isBlank() || step.explanation.isBlank()) {
                errors += "$path needs a title and an explanation."
            }
            checkEvidenceIds(errors, warnings, path, step.evidence)
            if (step.kind !in stepKinds) {
                warnings += "$path.kind must be one of ${stepKinds.joinToString()}."
            }
            if (step.lines.any { line -> step.evidence.none { id -> coversLine(id, line) } }) {
                warnings += "$path.lines must be file line numbers inside the source evidence it cites."
            }
        }

        analysis.hypotheses.forEachIndexed { index, hypothesis ->
            val path = "hypotheses[$index]"
            if (hypothesis.title.isBlank() || hypothesis.reasoning.isBlank() || hypothesis.test.isBlank()) {
                errors += "$path needs a title, reasoning and a test."
            }
            checkEvidenceIds(errors, warnings, path, hypothesis.evidence)
            if (hypothesis.standing !in standings) {
                warnings += "$path.standing must be one of ${standings.joinToString()} (a word, not a number)."
            }
        }
        analysis.checks.forEachIndexed { index, check ->
            if (check.title.isBlank() || check.detail.isBlank() || check.expected.isBlank()) {
                errors += "checks[$index] needs a title, detail and expected outcome."
            }
            // The indexes refer to positions in analysis.hypotheses, so with three hypotheses only
            // 0, 1 and 2 are accepted.
            if (check.hypotheses.any { it !in analysis.hypotheses.indices }) {
                warnings += "checks[$index].hypotheses must be indexes of hypotheses (0 to ${analysis.hypotheses.size - 1})."
            }
        }
        analysis.recovery.forEachIndexed { index, action ->
            if (action.title.isBlank() || action.detail.isBlank() || action.risk.isBlank() || action.verification.isBlank()) {
                errors += "recovery[$index] needs a title, detail, risk and verification."
            }
        }

        if (analysis.checks.isEmpty()) errors += "Include at least one next check."
        if (analysis.unknowns.isEmpty() || analysis.unknowns.any { it.isBlank() }) {
            errors += "Include what is still unknown, each a non-empty sentence."
        }

        // Root cause and fix problems are only warnings, because sanitize drops or clears those
        // parts rather than keeping them broken.
        analysis.rootCause?.let { warnings += validateRootCause(it) }
        analysis.fix?.let { warnings += validateFix(it) }
        return Problems(errors, warnings)
    }

    /**
     * Only tidies form and removes nothing. Kind and standing are lowercased so they can match
     * stepKinds and standings. Cited ids are uppercased, so they match evidenceById only if the
     * evidence ids are uppercase too.
     */
    fun normalize(analysis: InvestigationAnalysis): InvestigationAnalysis {
        val fix = analysis.fix?.let { current ->
            current.copy(changes = current.changes.map { change ->
                validateChangeNormalized(change)
            })
        }
        return analysis.copy(
            title = analysis.title.trim(),
            rootCause = analysis.rootCause?.let { cause -> cause.copy(evidence = cause.evidence.upperTrimmed()) },
            steps = analysis.steps.map { it.copy(evidence = it.evidence.upperTrimmed(), kind = it.kind.trim().lowercase()) },
            hypotheses = analysis.hypotheses.map {
                it.copy(evidence = it.evidence.upperTrimmed(), standing = it.standing.trim().lowercase())
            },
            fix = fix,
        )
    }

    private fun List<String>.upperTrimmed() = map { it.trim().uppercase() }

    /**
     * Line prefixes are stripped before resolveChange, because the search for before in the
     * evidence text needs the bare text.
     */
    private fun validateChangeNormalized(change: InvestigationFixChange): InvestigationFixChange =
        resolveChange(
            change.copy(
                evidence = change.evidence.trim().uppercase(),
                before = stripLineNumbers(change.before),
                after = stripLineNumbers(change.after),
            )
        )

    /**
     * Drops the parts of the analysis that do not hold up against the evidence.
     * Returns what was kept and why the rest was removed.
     */
    fun sanitize(
        analysis: InvestigationAnalysis,
    ): Pair<InvestigationAnalysis, List<String>> {
        val dropped = mutableListOf<String>()

        // The root cause survives only with a non-blank statement, no unknown ids and at least one
        // cited id whose evidence has a file. An empty evidence list therefore drops it.
        val rootCause = analysis.rootCause?.let { cause ->
            val usable = cause.statement.isNotBlank() &&
                cause.evidence.any { evidenceById[it]?.file != null } &&
                cause.evidence.all { it in evidenceById }
            if (!usable) {
                dropped += "The proposed root cause did not cite source evidence and was left out."
                null
            } else if (cause.file != null &&
                cause.evidence.none { id ->
                    evidenceById[id]?.file == cause.file &&
                        cause.line.let { line -> line == null || coversLine(id, line) }
                }
            ) {
                // File and line that no cited source evidence covers are cleared.
                cause.copy(file = null, line = null)
            } else {
                cause
            }
        }

        // Any message from validateFix drops the whole fix, not just the bad change.
        val fix = analysis.fix?.takeIf { fix ->
            val problems = validateFix(fix)
            if (problems.isNotEmpty()) {
                dropped += "The proposed fix did not match the cited source exactly and was left out; ask the assistant to work from the root cause instead."
                false
            } else true
        }

        // Unknown ids in steps and hypotheses are kept; only duplicates are removed. Check indexes
        // are filtered, then deduplicated, so [0, 5, 0] with two hypotheses becomes [0].
        val sanitized = analysis.copy(
            rootCause = rootCause,
            fix = fix,
            steps = analysis.steps.map { step ->
                step.copy(
                    evidence = step.evidence.distinct(),
                    kind = step.kind.takeIf { it in stepKinds } ?: "propagation",
                    lines = step.lines.filter { line -> step.evidence.any { coversLine(it, line) } },
                )
            },
            hypotheses = analysis.hypotheses.map { hypothesis ->
                hypothesis.copy(
                    evidence = hypothesis.evidence.distinct(),
                    standing = hypothesis.standing.takeIf { it in standings } ?: "possible",
                )
            },
            checks = analysis.checks.map { check ->
                check.copy(hypotheses = check.hypotheses.filter { it in analysis.hypotheses.indices }.distinct())
            },
        )
        return sanitized to dropped
    }

    private fun validateRootCause(rootCause: InvestigationRootCause): List<String> = buildList {
        if (rootCause.statement.isBlank()) {
            add("rootCause.statement is required when rootCause is given; use null when the evidence does not support one.")
        }
        rootCause.evidence.filterNot { it in evidenceById }.forEach { id ->
            add("rootCause cites $id, which was not supplied or read.")
        }
        // Evidence whose file is null does not count as source here.
        if (rootCause.evidence.none { evidenceById[it]?.file != null }) {
            add("rootCause must cite source evidence (not only the report); use null if no source supports it.")
        }
        if (rootCause.file != null &&
            rootCause.evidence.none { id ->
                evidenceById[id]?.file == rootCause.file &&
                    rootCause.line.let { line -> line == null || coversLine(id, line) }
            }
        ) {
            // The file must equal a cited evidence's file, and a given line must also fall inside
            // that evidence's range. A null line needs only the file match.
            add("rootCause.file and line must be inside source evidence it cites.")
        }
    }

    private fun validateFix(fix: InvestigationFix): List<String> = buildList {
        if (fix.summary.isBlank() || fix.why.isBlank()) {
            add("fix needs a summary and why it fixes the cause; use null when the evidence does not support a fix.")
        }
        if (fix.changes.isEmpty()) {
            add("fix.changes must hold at least one before/after edit.")
        }
        fix.changes.forEachIndexed { index, change ->
            val source = evidenceById[change.evidence]
            // The else-if chain reports at most one problem per change: the first that fails.
            // Evidence of kind history is refused even when it has a file.
            if (source == null || source.file == null || source.kind == "history") {
                add("fix.changes[$index].evidence must be a source or read evidence id.")
            } else if (change.before.isBlank()) {
                add("fix.changes[$index].before must be the exact text to replace.")
            } else if (countOccurrences(source.text, change.before) != 1) {
                add(
                    "fix.changes[$index].before must occur exactly once in ${change.evidence}, " +
                        "copied character for character without line numbers " +
                        "(found ${countOccurrences(source.text, change.before)} times)."
                )
            } else if (change.before == change.after) {
                add("fix.changes[$index].after must differ from before.")
            }
        }
    }

    /**
     * Adds to the caller's lists instead of returning its own, so steps and hypotheses share one
     * ordered list of errors and warnings.
     */
    private fun checkEvidenceIds(errors: MutableList<String>, warnings: MutableList<String>, path: String, ids: List<String>) {
        if (ids.isEmpty()) errors += "$path cites no evidence; every step and hypothesis needs at least one id."
        ids.filterNot { it in evidenceById }.forEach { id ->
            errors += "$path cites $id, which was not supplied or read. Cite only ids you were given."
        }
        // Comparing sizes flags any repeat but names no id: ["A", "A", "B"] has size 3 against 2
        // distinct.
        if (ids.size != ids.distinct().size) warnings += "$path cites the same id twice."
    }

    // True when the evidence has a file and its line range contains the line.
    private fun coversLine(id: String, line: Int): Boolean {
        val source = evidenceById[id] ?: return false
        return source.file != null && source.startLine ?: Int.MAX_VALUE <= line && line <= source.endLine ?: 0
    }

    // Points the change at the evidence file and, when `before` is found there, at its line.
    private fun resolveChange(change: InvestigationFixChange): InvestigationFixChange {
        // An unknown id leaves the change untouched, file and line included.
        val source = evidenceById[change.evidence] ?: return change
        // Only the first occurrence is used. An empty before yields no index, so line becomes null
        // while file is still set.
        val index = source.text.indexOf(change.before).takeIf { it >= 0 && change.before.isNotEmpty() }
        // The line is startLine plus the newlines before the match. A match after two newlines in
        // evidence starting at 40 gives 42; a null startLine gives null.
        return change.copy(
            file = source.file,
            line = index?.let { source.startLine?.plus(source.text.substring(0, it).count { ch -> ch == '\n' }) },
        )
    }

    companion object {
        /**
         * sanitize falls back to propagation and possible for any value outside these lists.
         */
        private val stepKinds = listOf("trigger", "propagation", "symptom")
        private val standings = listOf("leading", "possible", "unlikely")
        /**
         * Matches optional whitespace, digits, a space, a bar and one optional space. Each line is
         * tested alone, so the anchor means the start of that line.
         */
        private val linePrefixPattern = Regex("""^\s*\d+ \| ?""")

        // Removes "N | " prefixes, but only when every non-blank line carries one.
        fun stripLineNumbers(text: String): String {
            // lines() also splits on \r\n, but the rejoin uses \n only, so stripped text ends up
            // with plain newlines.
            val lines = text.lines()
            // Requiring every non-blank line to match keeps ordinary text that happens to start
            // with a number unchanged. Text made only of blank lines is returned as is.
            val numbered = lines.any { it.isNotBlank() } && lines.filter { it.isNotBlank() }.all { linePrefixPattern.containsMatchIn(it) }
            if (!numbered) return text
            // Lines without the prefix pass through unchanged, so "  12 | val x = 1" becomes "val
            // x = 1" and blank lines stay.
            return lines.joinToString("\n") { line -> line.replaceFirst(linePrefixPattern, "") }
        }

        fun countOccurrences(text: String, part: String): Int {
            if (part.isEmpty()) return 0
            var count = 0
            // Restarting the search one character past each match is what counts overlapping
            // matches.
            var start = text.indexOf(part)
            while (start >= 0) {
                count++
                start = text.indexOf(part, start + 1)
            }
            return count
        }
    }
}
