/*
 * Tests the rules applied to a model's analysis: AnalysisSanitizer's validate, sanitize and
 * normalize, checked against a fixed set of three evidence items, and the Analyst's handling of
 * unusable answers. The sanitizer tests start from one analysis that passes validation and change
 * one or a few of its parts at a time. The Analyst tests drive a ScriptedChatModel whose queued
 * replies are the model's answers in order. Each Analyst test therefore gives exactly as many
 * replies as it expects the Analyst to ask for.
 */
package investigation

import com.altatix.ai.ModelChoice
import com.altatix.client.Json
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationCheck
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationFix
import com.altatix.client.investigator.InvestigationFixChange
import com.altatix.client.investigator.InvestigationHypothesis
import com.altatix.client.investigator.InvestigationRootCause
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.InvestigationStep
import com.altatix.investigator.reasoning.Analyst
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.FolderCodeIndex

/** A model that gives its answers in order and fails when asked once more. */
class ScriptedChatModel(vararg replies: String) : ChatModel {
    /**
     * A copy of the replies, so each model consumes its own queue.
     */
    private val replies = ArrayDeque(replies.toList())

    /**
     * Ignores the request, so the nth call gets the nth reply whatever was asked.
     */
    override fun doChat(request: ChatRequest): ChatResponse =
        ChatResponse.builder().aiMessage(AiMessage.from(replies.removeFirst())).build()
}

class AnalysisRulesTest {
    /**
     * The return line appears twice, once in total and once in count, while each def line appears
     * once; the sanitize tests rely on that difference.
     */
    private val source = "def total(self):\n    return sum(self.items)\n\ndef count(self):\n    return sum(self.items)"
    private val evidence = listOf(
        InvestigationEvidence("E0", "reported", text = "report"),
        InvestigationEvidence("E1", "source", "Cart.total", source, "cart.py", 8, 12),
        InvestigationEvidence("E2", "history", "History", "abc", "cart.py", 8, 12),
    )
    private val good = InvestigationAnalysis(
        title = "Total fails",
        summary = "The total reads a missing key.",
        rootCause = InvestigationRootCause("total reads qty", listOf("E1"), "cart.py", 9),
        steps = listOf(InvestigationStep("symptom", "fails", "raises", listOf("E1"), listOf(9))),
        hypotheses = listOf(InvestigationHypothesis("wrong key", "the frame", "", listOf("E1"), "rename", "leading")),
        checks = listOf(InvestigationCheck("reproduce", "run it", "fails", listOf(0))),
        unknowns = listOf("the deployed version"),
    )
    private val sanitizer = AnalysisSanitizer(evidence)

    @Test
    fun `validate makes missing parts and unknown ids fatal and loose words minor`() {
        assertTrue(sanitizer.validate(good).none)
        // Dropping checks and unknowns and citing the unknown E9 gives three fatal problems, one
        // of which names E9.
        val bare = sanitizer.validate(good.copy(checks = emptyList(), unknowns = emptyList(), steps = good.steps.map { it.copy(evidence = listOf("E9")) }))
        assertEquals(3, bare.fatal.size)
        assertTrue(bare.fatal.any { "E9" in it })
        // An unknown standing word, a step line outside E1's range and a root cause backed only by
        // reported text are all minor: four minor problems and no fatal one.
        val loose = sanitizer.validate(
            good.copy(
                hypotheses = good.hypotheses.map { it.copy(standing = "certain") },
                steps = good.steps.map { it.copy(lines = listOf(30)) },
                rootCause = good.rootCause!!.copy(evidence = listOf("E0")),
            ),
        )
        assertEquals(emptyList<String>(), loose.fatal)
        assertEquals(4, loose.minor.size)
    }

    @Test
    fun `sanitize drops a cause without source and a fix that does not match the source once`() {
        // A root cause citing only E0 is removed outright, with one note.
        val (noCause, noted) = sanitizer.sanitize(good.copy(rootCause = good.rootCause!!.copy(evidence = listOf("E0"))))
        assertNull(noCause.rootCause)
        assertEquals(1, noted.size)
        val (cleared, _) = sanitizer.sanitize(good.copy(rootCause = good.rootCause!!.copy(line = 40)))
        assertNull(cleared.rootCause!!.file)
        // Its before text occurs twice in E1's source, so the whole suggested change is dropped.
        val twice = InvestigationFix("fix", "why", listOf(InvestigationFixChange("E1", "return sum(self.items)", "return 0")))
        assertNull(sanitizer.sanitize(good.copy(fix = twice)).first.fix)
        // Text from history evidence is refused as a before text, even though abc occurs once in
        // E2.
        val fromHistory = twice.copy(changes = listOf(InvestigationFixChange("E2", "abc", "abd")))
        assertNull(sanitizer.sanitize(good.copy(fix = fromHistory)).first.fix)
        // def count(self): occurs once in E1, so the change is kept as is and nothing is noted.
        val once = twice.copy(changes = listOf(InvestigationFixChange("E1", "def count(self):", "def size(self):")))
        val (kept, none) = sanitizer.sanitize(good.copy(fix = once))
        assertEquals(once, kept.fix)
        assertEquals(emptyList<String>(), none)
    }

    @Test
    fun `sanitize replaces unknown words and drops lines and indexes that nothing backs`() {
        val (clean, _) = sanitizer.sanitize(
            good.copy(
                steps = listOf(InvestigationStep("cause", "t", "e", listOf("E1", "E1"), listOf(9, 40))),
                hypotheses = good.hypotheses.map { it.copy(standing = "sure") },
                checks = listOf(InvestigationCheck("c", "d", "e", listOf(0, 3, 0))),
            ),
        )
        assertEquals(InvestigationStep("propagation", "t", "e", listOf("E1"), listOf(9)), clean.steps.single())
        assertEquals("possible", clean.hypotheses.single().standing)
        assertEquals(listOf(0), clean.checks.single().hypotheses)
    }

    @Test
    fun `normalize tidies ids and words and places a fix change in its file`() {
        val change = InvestigationFixChange(" e1 ", "  11 | def count(self):\n  12 |     return sum(self.items)", "x")
        val normal = sanitizer.normalize(
            good.copy(
                hypotheses = good.hypotheses.map { it.copy(evidence = listOf(" e1"), standing = " LEADING ") },
                fix = InvestigationFix("f", "w", listOf(change)),
            ),
        )
        assertEquals(listOf("E1"), normal.hypotheses.single().evidence)
        assertEquals("leading", normal.hypotheses.single().standing)
        val placed = normal.fix!!.changes.single()
        assertEquals("def count(self):\n    return sum(self.items)", placed.before)
        assertEquals("cart.py" to 11, placed.file to placed.line)
    }

    /**
     * Builds an Analyst on the scripted model with rounds = 2 and an index over the test's
     * temporary folder.
     */
    private fun analyst(dir: Path, vararg replies: String): Analyst {
        val models = ModelClient(ScriptedChatModel(*replies), ModelChoice("m"))
        return Analyst(models, InvestigationModel(models, models), FolderCodeIndex(dir), { emptyList() }, rounds = 2)
    }

    /**
     * Runs a production investigation with an empty scene and the shared evidence, and adds every
     * problem the listener reports to problemsSeen.
     */
    private fun Analyst.run() = runBlocking {
        investigate("production", InvestigationScene(), evidence, emptyList(), object : Analyst.Listener {
            override fun onProblems(problems: List<String>) {
                problemsSeen += problems
            }
        })
    }

    /**
     * Lives on the test instance, so it starts empty in each test under JUnit's default per-method
     * lifecycle.
     */
    private val problemsSeen = mutableListOf<String>()

    @Test
    fun `the analyst asks once more for an unusable answer and refuses a second`(@TempDir dir: Path) {
        // A valid first answer is used without a second ask.
        val first = analyst(dir, Json.write(good)).run()
        assertFalse(first.repaired)
        // Prose first, then fenced JSON: the Analyst asks once more, accepts the second reply as
        // repaired and reports one problem.
        val repaired = analyst(dir, "I think the cart is broken.", "```json\n${Json.write(good)}\n```").run()
        assertTrue(repaired.repaired)
        assertEquals(good.title, repaired.analysis.title)
        assertEquals(listOf("The answer was not a readable JSON object of the shape asked for."), problemsSeen)
        // Two unreadable answers, or two whose hypotheses cite the unknown E9, both end in error
        // 502.
        assertEquals(502, assertThrows<ErrorCodeException> { analyst(dir, "no", "still no").run() }.code)
        val unbacked = Json.write(good.copy(hypotheses = good.hypotheses.map { it.copy(evidence = listOf("E9")) }))
        assertEquals(502, assertThrows<ErrorCodeException> { analyst(dir, unbacked, unbacked).run() }.code)
    }
}
