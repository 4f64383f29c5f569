/*
 * Runs InvestigationService end to end over a git checkout of the sample shop, built in a JUnit
 * temp folder. Shop assembles that checkout with a FolderCodeIndex, a SQLite store, a runner on
 * its own coroutine scope and two ModelClients that share one chat model. It also wraps the calls
 * that start a run and wait for it. Each test starts runs or stores cases directly, collects the
 * progress flow until the status leaves "running", and reads cases back through the service or the
 * store. It then checks stage states, evidence, paging, scoping by root and the HTTP-like error
 * codes.
 */
package investigation

import com.altatix.ai.ModelChoice
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationHypothesis
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.PointedCode
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.FolderCodeIndex
import stubs.RecordingWorkTracker
import stubs.StandInChatModel

/** The sample shop of example/ as a git checkout, and the service joined over it as the example joins it. */
class Shop(dir: Path, chat: ChatModel = StandInChatModel()) {
    /**
     * The copy and the git commands use paths relative to the working directory, so the tests
     * expect to run from the folder that holds example/. Everything copied goes into one commit,
     * so the checkout starts with history and no uncommitted edits.
     */
    val folder: Path = dir.resolve("shop").also { folder ->
        File("example/shop").copyRecursively(folder.toFile())
        Git.init().setDirectory(folder.toFile()).call().use { git ->
            git.add().addFilepattern(".").call()
            val dev = PersonIdent("Dev", "dev@localhost")
            // Author and committer are given explicitly, so the commit does not depend on the
            // machine's git user settings.
            git.commit().setMessage("Shop cart").setAuthor(dev).setCommitter(dev).call()
        }
    }
    /**
     * The index walks the folder when it is built, so it sees the files as they were committed.
     */
    val index = FolderCodeIndex(folder)
    /**
     * Cases are keyed by this string, the folder's real path, so a case stored under
     * "/another/root" never shows up for this shop.
     */
    val root = index.rootPath().toString()
    val tracker = RecordingWorkTracker()
    val store = SqliteInvestigationStore(dir.resolve("cases.db"))
    /**
     * The runner's clock only reads now, while the service's clock returns now and then increments
     * it. Service timestamps therefore start at 1000 and never repeat.
     */
    private var now = 1_000L
    /**
     * Arguments in order are the runner, store, code index, git access, main model client,
     * background model client and the service clock.
     */
    val service = InvestigationService(
        InvestigationRunner(CoroutineScope(SupervisorJob() + Dispatchers.Default), tracker) { now },
        store, index, GitRepository(), ModelClient(chat, ModelChoice("main")), ModelClient(chat, ModelChoice("background")),
    ) { now++ }

    /**
     * The request points at cart.py and attaches app.log as text/plain; the run files that
     * attachment as evidence E1.
     */
    fun request() = InvestigationRequest(
        root, File("example/shop-report.md").readText(), "production", listOf(PointedCode("cart.py")),
        listOf(MediaAttachment("app.log", "text/plain", File("example/shop-app.log").readBytes())),
    )

    /**
     * This waits for the first progress that is neither null nor "running". After 30 s the timeout
     * throws, so a run that never ends fails the test instead of blocking it.
     */
    fun ended(): InvestigationProgress = runBlocking {
        withTimeout(30_000) { service.getProgress().first { it != null && it.status != "running" }!! }
    }

    /** The notification's last event, once the run has given it (the progress ends just before). */
    fun lastEvent(event: String): String = runBlocking {
        // Polls every 10 ms. The tracker's list is synchronized, so reading it while the run
        // appends is allowed.
        withTimeout(10_000) { while (tracker.events.none { it.startsWith(event) }) delay(10) }
        tracker.events.last()
    }

    /** Runs an investigation of the sample report to its end and gives the filed case's id. */
    fun investigate(): String = runBlocking {
        // The outcome text ends with "Case <id>", and substringAfterLast takes that id. If "Case "
        // is missing, the whole outcome comes back.
        service.startInvestigation(request())
        ended().outcome!!.substringAfterLast("Case ")
    }
}

class InvestigationServiceTest {
    /**
     * JUnit gives each test a fresh folder and removes it afterwards.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The lazy property means a test that builds its own Shop in a subfolder does not first build
     * this one.
     */
    private val shop by lazy { Shop(dir) }

    /**
     * Reading shop here builds a Shop if the test never touched it, since the property is lazy.
     */
    @AfterEach
    fun close() = shop.service.close()

    /**
     * The case must cite one source file that exists in the checkout as its root cause. It must
     * hold exactly one "read" item, from the model's read_code call, cited by the first
     * hypothesis.
     */
    @Test
    fun `an investigation runs the six stages and files a case citing the source it gathered and read`() = runBlocking {
        val caseId = shop.investigate()
        // This second wait returns at once only because the progress flow still holds the ended
        // state.
        val progress = shop.ended()
        assertEquals("done", progress.status)
        assertEquals(List(6) { "done" }, progress.stages.map { it.status })
        val case = shop.service.fetchInvestigation(caseId, shop.root)
        assertTrue(progress.outcome!!.startsWith("# ${case.analysis.title}\n\n${case.analysis.summary}"))
        val byId = case.evidence.associateBy { it.id }
        assertEquals("Attached: app.log", byId.getValue("E1").label)
        // single() fails unless the root cause cites exactly one evidence id.
        val cause = byId.getValue(case.analysis.rootCause!!.evidence.single())
        assertEquals("source", cause.kind)
        assertTrue(Files.exists(shop.folder.resolve(cause.file!!)))
        val read = case.evidence.single { it.kind == "read" }
        assertTrue(read.reason.startsWith("Read by the model: read_code"))
        assertTrue(case.analysis.hypotheses[0].evidence.contains(read.id))
        assertEquals("finish: Investigation filed. Open Investigate to work the case.", shop.lastEvent("finish"))
    }

    @Test
    fun `a running investigation is cancelled for its root and a second run is refused meanwhile`() = runBlocking {
        // Each call sleeps for a minute, so the plan stage stays inside the model call until the
        // run is cancelled.
        val hanging = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse = Thread.sleep(60_000).let { error("not reached") }
        }
        // A subfolder keeps this checkout and its database apart from the lazily built shop in
        // dir.
        val shop = Shop(dir.resolve("hanging"), hanging)
        shop.service.startInvestigation(shop.request())
        // Waiting for the plan stage to run makes sure the cancel below hits a run that is mid-way
        // through a model call.
        withTimeout(10_000) { shop.service.getProgress().first { p -> p!!.stages.any { it.id == "plan" && it.status == "running" } } }
        // A second start on the same root is refused with 409 while the first run is still going.
        assertEquals(409, assertThrows<ErrorCodeException> { runBlocking { shop.service.startInvestigation(shop.request()) } }.code)
        assertFalse(shop.service.cancel("/elsewhere"))
        assertTrue(shop.service.cancel(shop.root))
        val progress = shop.ended()
        assertEquals("cancelled", progress.status)
        // The first stage had finished, the interrupted plan stage reports "skipped", and the
        // third stage never started.
        assertEquals(listOf("done", "skipped", "waiting"), progress.stages.take(3).map { it.status })
        assertEquals("cancel", shop.lastEvent("cancel"))
        shop.service.close()
        // Cancelled at once, before its body may begin, a run still ends "cancelled".
        val quick = Shop(dir.resolve("quick"), hanging)
        quick.service.startInvestigation(quick.request())
        assertTrue(quick.service.cancel(quick.root))
        assertEquals("cancelled", quick.ended().status)
        quick.service.close()
    }

    /**
     * createScene parses the report's stack trace. Frames map to files in the checkout and to
     * declarations, and a method carries its class, as in "Cart.total".
     */
    @Test
    fun `the scene resolves frames to local files and declarations`() = runBlocking {
        val scene = shop.service.createScene(SceneRequest(shop.root, shop.request().issue))
        assertEquals(listOf("app.py", "cart.py", "cart.py"), scene.frames.map { it.resolvedFile })
        assertEquals(listOf("handle_checkout", "checkout", "Cart.total"), scene.frames.map { it.resolvedSymbol })
        assertEquals(listOf("KeyError"), scene.exceptions)
        assertTrue("'qty'" in scene.messages)
        assertEquals(3, scene.appFrames)
    }

    /**
     * 31 cases get createdAt 0 to 30, so page 0 holds c30 down to c1 with more to come, and page 1
     * holds only c0. The case under another root has the newest time yet is neither listed nor
     * counted. Fetching it with this root gives 404.
     */
    @Test
    fun `cases are listed newest first, thirty to a page, under their own root`() = runBlocking {
        repeat(31) { shop.store.put(case("c$it", shop.root, createdAt = it.toLong())) }
        shop.store.put(case("other", "/another/root", createdAt = 99))
        val first = shop.service.pageInvestigations(shop.root, 0)
        assertEquals(30, first.items.size)
        assertTrue(first.hasMore)
        assertEquals("c30", first.items.first().id)
        val second = shop.service.pageInvestigations(shop.root, 1)
        assertEquals(listOf("c0"), second.items.map { it.id })
        assertFalse(second.hasMore)
        assertEquals(404, assertThrows<ErrorCodeException> { runBlocking { shop.service.fetchInvestigation("other", shop.root) } }.code)
    }

    /**
     * Only evidence with a hash is tracked. After "qty" is replaced in cart.py, items citing
     * cart.py turn "changed" and getStatuses maps them to false, while every other hashed item
     * stays "current" and true.
     */
    @Test
    fun `a fetched case tells which evidence still stands once a file is edited`() = runBlocking {
        val caseId = shop.investigate()
        val before = shop.service.getStatuses(caseId)
        assertTrue(before.isNotEmpty() && before.values.all { it })
        val cart = shop.folder.resolve("cart.py")
        Files.writeString(cart, Files.readString(cart).replace("\"qty\"", "\"quantity\""))
        val case = shop.service.fetchInvestigation(caseId, shop.root)
        case.evidence.filter { it.hash != null }.forEach { assertEquals(if (it.file == "cart.py") "changed" else "current", it.status, it.id) }
        assertEquals(case.evidence.filter { it.hash != null }.associate { it.id to (it.file != "cart.py") }, shop.service.getStatuses(caseId))
    }

    /**
     * Suspect 0 is read, checked and voiced before it is confirmed, so it scores "clean". Suspect
     * 1 is ruled out with no looks, so it scores "blind". The "needs_evidence" verdict keeps the
     * case open, and the null verdict withdraws it. The case closes once both suspects have a
     * verdict and one is confirmed. One blind verdict out of two is half, which ranks Genin as in
     * ReviewRulesTest. Suspect 7, verdict "guilty" and look "stare" are all rejected with 400.
     */
    @Test
    fun `working a case records looks, verdicts, checks and notes and closes it with its rank`() = runBlocking {
        val caseId = shop.investigate()
        val root = shop.root
        val service = shop.service
        listOf("read", "check", "voice").forEach { service.engage(EngageRequest(caseId, root, 0, it)) }
        service.submitVerdict(VerdictRequest(caseId, root, 1, "ruled_out"))
        assertEquals("open", service.submitVerdict(VerdictRequest(caseId, root, 0, "needs_evidence", "Waiting for logs")).status)
        assertEquals("open", service.submitVerdict(VerdictRequest(caseId, root, 0, null)).status)
        val checked = service.check(CheckRequest(caseId, root, 0, true, " Reproduced "))
        // Check notes are stored trimmed, and getChecks keys the flags by the suspect index as a
        // string.
        assertEquals("Reproduced", checked.checks.getValue(0).notes)
        assertEquals(mapOf("0" to true), service.getChecks(caseId, root))
        val closed = service.submitVerdict(VerdictRequest(caseId, root, 0, "confirmed", "The key is wrong"))
        assertEquals("closed", closed.status)
        assertEquals("clean", closed.suspects.getValue(0).status)
        assertEquals("blind", closed.suspects.getValue(1).status)
        assertEquals("Genin", closed.ranking!!.name)
        assertEquals("Done", service.addCaseNote(CaseNoteRequest(caseId, root, "Done")).notes)
        assertEquals("Genin", shop.service.pageInvestigations(root, 0).items.single().rank)
        assertEquals(400, assertThrows<ErrorCodeException> { runBlocking { service.engage(EngageRequest(caseId, root, 7, "read")) } }.code)
        assertEquals(400, assertThrows<ErrorCodeException> { runBlocking { service.submitVerdict(VerdictRequest(caseId, root, 0, "guilty")) } }.code)
        assertEquals(400, assertThrows<ErrorCodeException> { runBlocking { service.engage(EngageRequest(caseId, root, 0, "stare")) } }.code)
    }

    @Test
    fun `a deleted case is gone from its root only`() = runBlocking {
        shop.store.put(case("a", shop.root))
        assertFalse(shop.service.delete("a", "/another/root"))
        assertTrue(shop.service.delete("a", shop.root))
        assertFalse(shop.store.caseExists("a", shop.root))
        assertFalse(shop.service.delete("a", shop.root))
    }

    /**
     * The store serves the same client calls without suspending, so no runBlocking is needed.
     * reviewInvestigation applies the function to the stored case, saves its result and returns
     * it. An unknown id gives 404.
     */
    @Test
    fun `the store answers the synchronous client calls`() {
        val store: InvestigationClient = shop.store
        store.updateInvestigation(case("a", shop.root))
        assertTrue(store.caseExists("a", shop.root))
        assertFalse(store.caseExists("a", "/another/root"))
        assertEquals("a", store.pageInvestigations(shop.root, 0).items.single().id)
        val review = store.reviewInvestigation("a", shop.root) { ReviewRules.applyNotes(it.review, it.analysis, "noted", 5) }
        assertEquals(review, store.fetchInvestigation("a", shop.root).review)
        assertEquals(404, assertThrows<ErrorCodeException> { store.reviewInvestigation("b", shop.root) { it.review } }.code)
        assertEquals(404, assertThrows<ErrorCodeException> { store.fetchInvestigation("a", "/another/root") }.code)
    }

    /**
     * Builds a minimal case with one hypothesis, enough for the store and the paging code.
     */
    private fun case(id: String, root: String, createdAt: Long = 0) = Investigation(
        id, root, createdAt,
        InvestigationAnalysis(title = "Case $id", summary = "s", hypotheses = listOf(InvestigationHypothesis(title = "h"))),
    )
}
