// The host's part, in one short main: a folder and a report file in, then each job of the
// investigator in order, printing what each gives back. Arguments: FOLDER REPORT [@POINTED] [ATTACHMENT...]
package example

import com.altatix.ai.ModelChoice
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.PointedCode
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.request.MediaAttachment
import investigation.ErrorCodeException
import investigation.GitRepository
import investigation.InvestigationRunner
import investigation.InvestigationService
import investigation.ModelClient
import investigation.ReviewRules
import investigation.SqliteInvestigationStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.FolderCodeIndex
import stubs.RecordingWorkTracker
import stubs.StandInChatModel

/**
 * Arguments: args[0] is the folder and args[1] the report file, so fewer than two arguments throw.
 * After those, an argument starting with "@" is pointed code and any other is an attachment path.
 */
fun main(args: Array<String>) = runBlocking {
    val index = FolderCodeIndex(Path.of(args[0]))
    val root = index.rootPath().toString()
    val issue = Files.readString(Path.of(args[1]))
    // For example, "@src/Cart.kt" becomes PointedCode("src/Cart.kt"), and its label defaults to
    // that path.
    val pointed = args.drop(2).filter { it.startsWith("@") }.map { PointedCode(it.removePrefix("@")) }
    // Each attachment's bytes are read whole; when the platform cannot guess the media type, it is
    // sent as text/plain.
    val attachments = args.drop(2).filterNot { it.startsWith("@") }.map { Path.of(it) }
        .map { MediaAttachment(it.fileName.toString(), Files.probeContentType(it) ?: "text/plain", Files.readAllBytes(it)) }
    val chat = StandInChatModel()
    // With SupervisorJob, a failing run does not cancel the scope that later runs also use.
    val runner = InvestigationRunner(CoroutineScope(SupervisorJob() + Dispatchers.Default), RecordingWorkTracker(print = true), System::currentTimeMillis)
    // A fresh temp directory each time means the store starts with no cases.
    val store = SqliteInvestigationStore(Files.createTempDirectory("investigations").resolve("cases.db"))
    val service = InvestigationService(
        runner, store, index, GitRepository(), ModelClient(chat, ModelChoice("stand-in")), ModelClient(chat, ModelChoice("stand-in-background")),
    )
    val request = InvestigationRequest(root, issue, "production", pointed, attachments)

    println("== 1. Investigate")
    // startInvestigation returns once the run is started, so the loop below polls the progress
    // flow for the result.
    service.startInvestigation(request)
    var shown = ""
    // The ladder is printed only when its text changes, and the loop ends when the status leaves
    // "running", checking every 20 ms. The !! throws if there is no progress yet.
    while (true) {
        val progress = service.getProgress().value!!
        val ladder = progress.stages.joinToString("\n") { "  ${it.label}: ${it.status} ${it.detail}" }
        if (ladder != shown) println(ladder + "\n").also { shown = ladder }
        if (progress.status != "running") break
        delay(20)
    }
    // After a finished run the outcome is the filed case as markdown; after a failed run it is
    // null and the error is printed instead.
    println(service.getProgress().value!!.let { it.outcome ?: it.error })

    println("\n== 2. Cancel a running investigation")
    service.startInvestigation(request)
    try {
        // This second start, with the first run still going, is caught below as an
        // ErrorCodeException, and its code and message are printed.
        service.startInvestigation(request)
    } catch (e: ErrorCodeException) {
        println("A second run: ${e.code} ${e.message}")
    }
    // Waiting until some stage reports "running" makes sure the cancel hits a run that is under
    // way.
    while (service.getProgress().value!!.stages.none { it.status == "running" }) delay(1)
    println("cancelled: ${service.cancel(root)}")
    // After the cancel, waits for the status to settle, then prints the final status and each
    // stage's id and status.
    while (service.getProgress().value!!.status == "running") delay(10)
    println(service.getProgress().value!!.let { p -> "${p.status}: " + p.stages.joinToString { "${it.id} ${it.status}" } })

    println("\n== 3. The report's scene")
    println(service.createScene(SceneRequest(root, issue)))

    println("\n== 4. Cases of this folder")
    // The folder's root serves as the user id here. first() throws when no case was filed, for
    // example if the first run failed.
    val list = service.pageInvestigations(root, 0)
    list.items.forEach { println("  ${it.id} ${it.title} (${it.status})") }
    val caseId = list.items.first().id

    println("\n== 5. The case and its evidence")
    // The fetch rechecks each evidence's file now, so statuses may differ from when the case was
    // filed.
    val case = service.fetchInvestigation(caseId, root)
    case.evidence.forEach { println("  ${it.id} ${it.kind} ${it.label} ${it.file ?: ""} ${it.status ?: ""}") }
    println("  statuses: ${service.getStatuses(caseId)}")

    println("\n== 6. Work the case")
    // Every suspect is read, checked and voiced before its verdict: suspect 0 is confirmed and
    // every other one is ruled out.
    case.analysis.hypotheses.forEachIndexed { suspect, hypothesis ->
        listOf("read", "check", "voice").forEach { service.engage(EngageRequest(caseId, root, suspect, it)) }
        val verdict = if (suspect == 0) "confirmed" else "ruled_out"
        println("  ${hypothesis.title}: $verdict")
        service.submitVerdict(VerdictRequest(caseId, root, suspect, verdict, "Checked against the code."))
    }
    service.check(CheckRequest(caseId, root, 0, true, "Reproduced."))
    // The note returns the updated review, so its status and ranking show the effect of all the
    // steps above.
    val review = service.addCaseNote(CaseNoteRequest(caseId, root, "The cart reads the wrong key."))
    println("  status ${review.status}, rank ${review.ranking}")
    println("  checks: ${service.getChecks(caseId, root)}")
    try {
        // Suspect 9 is past the end of the hypotheses list; the call is caught as an
        // ErrorCodeException and reported.
        service.submitVerdict(VerdictRequest(caseId, root, 9, "confirmed"))
    } catch (e: ErrorCodeException) {
        println("  an unknown suspect: ${e.code} ${e.message}")
    }

    println("\n== 7. Delete the case")
    println("  deleted: ${service.delete(caseId, root)}")

    println("\n== 8. The store as the synchronous client")
    // From here on the store is used directly: the case object fetched in step 5 is written and
    // read back by its id after the delete.
    println("  exists: ${store.caseExists(caseId, root)}")
    store.updateInvestigation(case)
    println("  stored again: ${store.fetchInvestigation(caseId, root).analysis.title}")
    // The rules are given a timestamp of 0, and only the resulting notes are printed.
    println("  reviewed: ${store.reviewInvestigation(caseId, root) { ReviewRules.applyNotes(it.review, it.analysis, "Filed again.", 0) }.notes}")
    println("  listed: ${store.pageInvestigations(root, 0).items.size}")
    // Closing the service closes the store. The cancel's Boolean result is ignored.
    service.close()
    runner.cancel(root)
    // Ending with Unit makes runBlocking, and so main, return Unit rather than the last Boolean,
    // as a JVM entry point needs.
    Unit
}
