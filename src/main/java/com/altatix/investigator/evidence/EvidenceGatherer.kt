/*
 * Builds the evidence list and coverage notes for one analysis by chaining candidate sources, two
 * budget selections, a source read and a history pass. Blocking index and repository work runs on
 * the IO dispatcher inside the caller's coroutine scope. One label iterator is shared by the
 * source and history steps, so labels never repeat within a call. Coverage notes collect each
 * stage's remarks in stage order.
 */
package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.PointedCode
import com.altatix.investigator.intake.SceneReader
import investigation.CallGraphSource
import investigation.CandidateSource
import investigation.CodeIndex
import investigation.FrameSourceResolver
import investigation.GitRepository
import investigation.HistoryEvidenceBuilder
import investigation.PointedCodeSource
import investigation.SourceResultProvider
import investigation.SymbolLookup
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Gathers evidence for one analysis.
 *
 * Pointed code, stack frames, report names and search names are resolved in
 * parallel; call-graph neighbors of the budget's picks are added, the selected
 * declarations are read from source and the first few get history evidence.
 */
class EvidenceGatherer(
    private val index: CodeIndex,
    private val root: Path?,
    private val repositories: GitRepository,
) {

    /**
     * Result of one gather call: source evidence followed by history evidence, plus coverage notes
     * with exact duplicates removed.
     */
    data class Gathered(
        val evidence: List<InvestigationEvidence>,
        val coverage: List<String>,
    )

    /**
     * Evidence labels (`E<n>`) are numbered upward from [startIndex].
     */
    suspend fun gather(
        read: SceneReader.Read,
        symbolLookup: SymbolLookup,
        names: List<String>,
        pointedCodes: List<PointedCode>,
        startIndex: Int,
        report: (String) -> Unit,
    ): Gathered = coroutineScope {
        val searchNames = read.signals.exactSearches(limit = 6)
        /**
         * The index scan runs only when pointed codes exist, and it keeps the paths of files the
         * index did not skip.
         */
        val pointed = if (pointedCodes.isEmpty()) {
            emptySet()
        } else {
            runInterruptible(Dispatchers.IO) {
                index.indexedFiles().filter { it.skipped == null }.map { it.path }.toSet()
            }
        }
        /**
         * Names already searched as report names are filtered out of the planned search, so a name
         * is searched once at most, at the higher priority.
         */
        val sources: List<SourceResultProvider> = listOf(
            PointedCodeSource(symbolLookup, pointed, pointedCodes),
            FrameSourceResolver(
                read.matches,
                read.scene.framesNotShown,
            ),
            CandidateSource(
                index,
                symbolLookup,
                searchNames,
                priority = Candidate.EXACT,
                label = "Report names",
            ),
            CandidateSource(
                index,
                symbolLookup,
                names.filterNot { it in searchNames },
                priority = Candidate.PLANNED,
                label = "Search",
            ),
        )
        /**
         * Each source runs in its own child coroutine. awaitAll keeps list order, so coverage
         * follows source order, and a failing source cancels the others through coroutineScope.
         */
        val sourceResults = sources.map { source ->
            async {
                runInterruptible(Dispatchers.IO) { source.getSourceResult() }
            }
        }.awaitAll()
        val frameAndName = sourceResults.flatMap { it.candidates }
        /**
         * The count uses distinct symbol ids, so two frames landing in the same declaration count
         * once.
         */
        report("${frameAndName.map { it.symbol.id }.distinct().size} declarations matched the report")
        /**
         * This first selection only seeds the call-graph expansion. The final picks come from the
         * second selection below.
         */
        val initialPicks = EvidenceBudget()
            .select(frameAndName)
            .picks
            .map { it.symbol }

        val expandedCandidates = runInterruptible(Dispatchers.IO) {
            CallGraphSource(
                index,
                symbolLookup,
                initialPicks,
            ).getSourceResult()
        }
        /**
         * Call-graph neighbors compete with frame and name matches for the same budget instead of
         * being added on top of it.
         */
        val candidates = frameAndName + expandedCandidates.candidates
        val budget = EvidenceBudget()
            .select(candidates)
        /**
         * The iterator is lazy and shared. With startIndex 5, labels start at E5, and history
         * takes the next labels after source reading.
         */
        val evidenceIds = generateSequence(startIndex) { it + 1 }
            .map { "E$it" }
            .iterator()
        val filesByPath = runInterruptible(Dispatchers.IO) {
            index.indexedFiles().filter { it.skipped == null }.associateBy { it.path }
        }
        val sourceRecords = runInterruptible(Dispatchers.IO) {
            SourceReader(index, filesByPath).readSources(budget.picks, evidenceIds)
        }
        /**
         * History is built only when a repository root is known, and only for the first three
         * source records.
         */
        val historyRecords = root?.let { repo ->
            runInterruptible(Dispatchers.IO) {
                HistoryEvidenceBuilder(
                    repositories,
                    repo,
                ).collectHistory(sourceRecords.evidence.take(3), evidenceIds)
            }
        } ?: emptyList()

        val coverage = mutableListOf<String>()
        sourceResults.forEach { coverage += it.coverage }
        coverage += expandedCandidates.coverage
        if (budget.omitted > 0) {
            coverage +=
                "${budget.omitted} more related declarations were not gathered " +
                "(at most 24); the model may read them with its tools."
        }
        coverage += sourceRecords.coverage
        if (sourceRecords.evidence.isEmpty()) {
            coverage +=
                "No source declarations were gathered from the report. " +
                "Any explanation rests on what the model reads itself, or on the report alone."
        }
        /**
         * Source evidence comes before history evidence, and distinct drops coverage notes
         * repeated by several sources.
         */
        Gathered(sourceRecords.evidence + historyRecords, coverage.distinct())
    }
}
