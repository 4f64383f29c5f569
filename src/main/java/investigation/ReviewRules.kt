package investigation

import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckOutcome
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.SuspectReview
import kotlin.math.max

// What a suspect review means, decided in one place.
object ReviewRules {

    /**
     * The number of ways of looking a confirmation needs to count as clean. A leading suspect
     * needs all three, an unlikely one needs one, and any other standing needs two.
     */
    fun standingWeight(standing: String): Int {
        return when (standing) {
            "leading" -> 3
            "unlikely" -> 1
            // Any other standing.
            else -> 2
        }
    }

    // How many of the three ways of looking a review records. A confirmation backed by none of
    // them is a guess, and a guess does not earn a streak.
    fun countFlags(suspect: SuspectReview): Int {
        return listOf(suspect.read, suspect.checked, suspect.voiced).count { it }
    }

    private val ways = setOf("read", "check", "voice")

    // Records one way of looking at a suspect; a repeat leaves the review unchanged.
    fun applyLooking(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        suspect: Int,
        way: String,
        now: Long,
    ): CaseReview {
        requireSuspect(analysis, suspect)
        if (way !in ways) throw ErrorCodeException(400, "Unknown way of looking: $way.")

        val current = review.suspects[suspect] ?: SuspectReview()
        val updated = when (way) {
            "read" -> current.copy(read = true)
            "check" -> current.copy(checked = true)
            else -> current.copy(voiced = true)
        }
        // A repeated way returns the same review, so updatedAt does not move.
        if (updated == current) return review

        val reviewed = review.copy(suspects = review.suspects + (suspect to updated))
        return refreshStatus(reviewed, analysis, now)
    }

    fun applyVerdict(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        suspect: Int,
        verdict: String?,
        notes: String,
        now: Long,
    ): CaseReview {
        requireSuspect(analysis, suspect)
        if (verdict != null && verdict !in CaseReview.VERDICTS) {
            throw ErrorCodeException(400, "A verdict is confirmed, ruled_out or needs_evidence.")
        }
        requireNotesLength(notes)

        val current = review.suspects[suspect] ?: SuspectReview()

        // Withdrawing a verdict withdraws the estimate.
        if (verdict == null) {
            // Clearing leaves streak and best as they were. Only a new verdict moves them.
            val cleared = current.copy(verdict = null, status = null, stamp = null)
            val reviewed = review.copy(suspects = review.suspects + (suspect to cleared))
            return refreshStatus(reviewed, analysis, now)
        }

        // Writing down why counts as looking.
        val witnessed = current.copy(voiced = current.voiced || notes.isNotBlank())

        val flags = countFlags(witnessed)
        // A strike still extends the streak. Only a blind verdict resets it to zero. For example,
        // a leading suspect with read and checked set has 2 flags, which is below 3, so the
        // verdict is a strike and the streak goes from 4 to 5.
        val status = when {
            flags == 0 -> "blind"
            // The index is safe here because requireSuspect rejected anything out of range.
            flags >= standingWeight(analysis.hypotheses[suspect].standing) -> "clean"
            else -> "strike"
        }
        // A blind estimate resets the streak.
        val streak = if (status == "blind") 0 else review.streak + 1

        val recorded = witnessed.copy(verdict = verdict, notes = notes.trim(), status = status, stamp = now)
        val reviewed = review.copy(
            suspects = review.suspects + (suspect to recorded),
            streak = streak,
            best = max(review.best, streak),
        )
        return refreshStatus(reviewed, analysis, now)
    }

    // A flagged check counts as having checked every valid suspect it names.
    fun applyCheck(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        check: Int,
        flag: Boolean,
        notes: String,
        now: Long,
    ): CaseReview {
        if (check !in analysis.checks.indices) throw ErrorCodeException(400, "That check is not in this investigation.")
        requireNotesLength(notes)

        val checkedSuspects = if (flag) {
            // Named indices outside the hypotheses are dropped silently. An unflagged check marks
            // no suspect, and it never clears a checked flag set earlier. Verdict statuses already
            // recorded are not recomputed.
            analysis.checks[check].hypotheses.filter { it in analysis.hypotheses.indices }.associateWith {
                (review.suspects[it] ?: SuspectReview()).copy(checked = true)
            }
        } else emptyMap()

        val reviewed = review.copy(
            suspects = review.suspects + checkedSuspects,
            checks = review.checks + (check to CheckOutcome(flag, notes.trim())),
        )
        return refreshStatus(reviewed, analysis, now)
    }

    // Notes stand on their own, without an estimate.
    fun applyNotes(review: CaseReview, analysis: InvestigationAnalysis, notes: String, now: Long): CaseReview {
        requireNotesLength(notes)
        val reviewed = review.copy(notes = notes.trim())
        return refreshStatus(reviewed, analysis, now)
    }

    // The case closes on its own when every suspect has a verdict and one confirmed it.
    fun refreshStatus(review: CaseReview, analysis: InvestigationAnalysis, now: Long): CaseReview {
        val verdicts = analysis.hypotheses.indices.map { review.suspects[it]?.verdict }
        // An investigation with no hypotheses never closes. Review entries for indices outside the
        // hypotheses are ignored.
        val done = verdicts.isNotEmpty() && verdicts.all { it != null } && "confirmed" in verdicts
        return review.copy(
            status = if (done) "closed" else "open",
            // A closed case always carries its ranking.
            ranking = if (done) CaseRanker.rank(review, analysis) else null,
            updatedAt = now,
        )
    }

    private fun requireSuspect(analysis: InvestigationAnalysis, suspect: Int) {
        if (suspect !in analysis.hypotheses.indices) throw ErrorCodeException(400, "That suspect is not in this investigation.")
    }

    private val notesCharLimit = 4000

    private fun requireNotesLength(notes: String) {
        // The limit counts UTF-16 chars of the untrimmed notes, so surrounding whitespace counts
        // too.
        if (notes.length > notesCharLimit) throw ErrorCodeException(413, "Notes are at most $notesCharLimit characters.")
    }
}
