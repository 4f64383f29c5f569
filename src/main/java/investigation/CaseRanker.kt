/*
 * Ranks how a case review handled an analysis's suspects. Only suspects found at the analysis's
 * hypothesis indices are kept. Their status answers are counted as blind or clean. The blind
 * share, the clean coverage and any unexplained rule-outs then pick one of four ranks, each with
 * its text.
 */
package investigation

import com.altatix.client.investigator.CaseRank
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.SuspectReview

// Ranks how a case review handled the suspects of an analysis.
object CaseRanker {
    fun rank(review: CaseReview, analysis: InvestigationAnalysis): CaseRank {
        // Indices whose lookup in review.suspects yields null are dropped by mapNotNull.
        val suspects = analysis.hypotheses.indices.mapNotNull(review.suspects::get)
        // Suspects with a null status are left out of answers, so they count toward neither blind,
        // clean nor the shares' denominators.
        val answers = suspects.mapNotNull { it.status }
        val blind = answers.count { it == "blind" }
        val clean = answers.count { it == "clean" }
        // Any unexplained rule-out blocks Kage and changes the Jōnin reading.
        val unexplained = suspects.count { it.verdict == "ruled_out" && it.notes.isBlank() }
        // maxOf(1, …) avoids dividing by zero. With no answers, coverage is 0, so Kage cannot be
        // reached. For example, 7 clean of 10 answers gives 0.7, which meets the Kage bar.
        val coverage = clean.toDouble() / maxOf(1, answers.size)
        val (rank, streak, reading) = when {
            blind == 0 && coverage >= .7 && unexplained == 0 ->
                Triple("Kage", "影", "Every suspect faced and answered. The next on-call will thank you.")
            // 1 blind of 10 answers is 0.1 and still qualifies. With zero answers the blind share
            // is 0, so the rank is Jōnin.
            blind.toDouble() / maxOf(1, answers.size) <= .1 ->
                Triple(
                    "Jōnin",
                    "上忍",
                    if (unexplained > 0) "Sound work, but some suspects were ruled out without a word on why."
                    else "Sound work. A few calls were quick; none were careless.",
                )
            // 4 blind of 10 is exactly 0.4 and stays Chūnin; 5 of 10 falls to Genin.
            blind.toDouble() / maxOf(1, answers.size) <= .4 ->
                Triple("Chūnin", "中忍", "Case closed. Some suspects you never looked at.")
            else -> Triple("Genin", "下忍", "You named a cause without reading the evidence. The next incident will find you here again.")
        }
        // These counts use each suspect's verdict, including suspects with a null status, while
        // clean and blind come only from status answers.
        return CaseRank(rank, streak, reading, count(suspects, "confirmed"), count(suspects, "ruled_out"),
            count(suspects, "needs_evidence"), clean, blind, unexplained, review.best)
    }

    private fun count(values: List<SuspectReview>, answer: String): Int = values.count { it.verdict == answer }
}
