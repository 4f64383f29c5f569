/*
 * Tests ReviewRules and CaseRanker as pure functions with no store. Each apply call takes a
 * CaseReview, the analysis, a suspect index and a timestamp, and returns the next CaseReview. The
 * tests thread one value through a chain of such calls.
 */
package investigation

import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationCheck
import com.altatix.client.investigator.InvestigationHypothesis
import com.altatix.client.investigator.SuspectReview
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ReviewRulesTest {
    /**
     * The three hypotheses have standing leading, unlikely and possible. The single check covers
     * hypotheses 0 and 5.
     */
    private val analysis = InvestigationAnalysis(
        hypotheses = listOf("leading", "unlikely", "possible").map { InvestigationHypothesis(title = it, standing = it) },
        checks = listOf(InvestigationCheck("c", "d", "e", listOf(0, 5))),
    )

    /**
     * The unlikely suspect ruled out with no looks scores clean, giving streak 1. The leading
     * suspect, read and checked and then confirmed, scores a strike and raises the streak to 2.
     * The possible suspect, marked needs_evidence with blank notes, is blind: it resets the streak
     * to 0 but leaves best at 2. With all three judged and one confirmed, the case closes at
     * Chūnin. Withdrawing a verdict reopens the case and drops its rank, but streak and best stay
     * as they were.
     */
    @Test
    fun `a verdict is clean, a strike or blind by the looks its standing needs, and only blind breaks the streak`() {
        var review = ReviewRules.applyVerdict(CaseReview(), analysis, 1, "ruled_out", "Never called", 1)
        assertEquals("clean" to 1, review.suspects.getValue(1).status to review.streak)
        review = ReviewRules.applyLooking(review, analysis, 0, "read", 2)
        review = ReviewRules.applyCheck(review, analysis, 0, true, "", 3)
        review = ReviewRules.applyVerdict(review, analysis, 0, "confirmed", "", 4)
        assertEquals("strike" to 2, review.suspects.getValue(0).status to review.streak)
        review = ReviewRules.applyVerdict(review, analysis, 2, "needs_evidence", "  ", 5)
        assertEquals("blind", review.suspects.getValue(2).status)
        assertEquals(0 to 2, review.streak to review.best)
        assertEquals("closed", review.status)
        assertEquals("Chūnin", review.ranking!!.name)
        val withdrawn = ReviewRules.applyVerdict(review, analysis, 0, null, "", 6)
        assertEquals("open", withdrawn.status)
        assertNull(withdrawn.ranking)
        assertEquals(0 to 2, withdrawn.streak to withdrawn.best)
    }

    /**
     * All three ruled out leaves the case open until one is confirmed. An analysis with no
     * hypotheses also stays open.
     */
    @Test
    fun `a case closes only when every suspect has a verdict and one is confirmed`() {
        val ruledOut = (0..2).fold(CaseReview()) { review, suspect -> ReviewRules.applyVerdict(review, analysis, suspect, "ruled_out", "no", 1) }
        assertEquals("open", ruledOut.status)
        assertEquals("closed", ReviewRules.applyVerdict(ruledOut, analysis, 2, "confirmed", "yes", 2).status)
        assertEquals("open", ReviewRules.refreshStatus(CaseReview(), InvestigationAnalysis(), 3).status)
    }

    /**
     * A look repeated on the same suspect returns the very same review. A check creates the
     * suspect's entry, and unticking it does not clear checked. Suspect 3 is out of range, and
     * suspect 1 is not covered by the check, so both give 400. Notes of 4001 characters give 413,
     * and shorter notes are trimmed.
     */
    @Test
    fun `looks, checks and notes keep to their rules`() {
        val read = ReviewRules.applyLooking(CaseReview(), analysis, 0, "read", 1)
        assertSame(read, ReviewRules.applyLooking(read, analysis, 0, "read", 2))
        val flagged = ReviewRules.applyCheck(CaseReview(), analysis, 0, true, "seen", 1)
        assertEquals(setOf(0), flagged.suspects.keys)
        assertTrue(flagged.suspects.getValue(0).checked)
        assertTrue(ReviewRules.applyCheck(flagged, analysis, 0, false, "", 2).suspects.getValue(0).checked)
        assertEquals(400, assertThrows<ErrorCodeException> { ReviewRules.applyLooking(read, analysis, 3, "read", 1) }.code)
        assertEquals(400, assertThrows<ErrorCodeException> { ReviewRules.applyCheck(read, analysis, 1, true, "", 1) }.code)
        assertEquals(413, assertThrows<ErrorCodeException> { ReviewRules.applyNotes(read, analysis, "x".repeat(4001), 1) }.code)
        assertEquals("ok", ReviewRules.applyNotes(read, analysis, " ok ", 1).notes)
    }

    @Test
    fun `the rank follows the share of blind verdicts and the unexplained rule-outs`() {
        val ten = InvestigationAnalysis(hypotheses = List(10) { InvestigationHypothesis(title = "h$it") })
        // The first blind suspects are blind. The next unexplained ones are ruled out without
        // notes. The rest are clean with notes up to blind + clean, and any left over are strikes.
        // For example, rank(blind = 0, clean = 7) gives 7 clean and 3 strikes, which ranks Kage.
        // With 6 clean it drops to Jōnin. One blind out of ten is Jōnin, four are Chūnin and five
        // are Genin.
        fun rank(blind: Int, unexplained: Int = 0, clean: Int = 10 - blind): String {
            val suspects = (0 until 10).associateWith { i ->
                when {
                    i < blind -> SuspectReview(verdict = "confirmed", status = "blind")
                    i < blind + unexplained -> SuspectReview(verdict = "ruled_out", status = "clean")
                    i < blind + clean -> SuspectReview(verdict = "ruled_out", notes = "why", status = "clean")
                    else -> SuspectReview(verdict = "ruled_out", notes = "why", status = "strike")
                }
            }
            return CaseRanker.rank(CaseReview(suspects = suspects), ten).name
        }
        assertEquals("Kage", rank(blind = 0, clean = 7))
        assertEquals("Jōnin", rank(blind = 0, clean = 6))
        assertEquals("Jōnin", rank(blind = 0, unexplained = 1))
        assertEquals("Jōnin", rank(blind = 1))
        assertEquals("Chūnin", rank(blind = 4))
        assertEquals("Genin", rank(blind = 5))
        // The ranking's counts come from the suspects map alone: here one confirmed verdict that
        // also scored clean.
        val counted = CaseRanker.rank(CaseReview(suspects = mapOf(0 to SuspectReview(verdict = "confirmed", status = "clean"))), ten)
        assertEquals(listOf(1, 0, 0, 1, 0), listOf(counted.confirmed, counted.ruledOut, counted.needsEvidence, counted.clean, counted.blind))
    }
}
