/*
 * Tests report intake: parsing stack frames from report lines, pulling exception names, messages
 * and code-shaped terms from the report's text, and matching a frame to one indexed file and the
 * symbol at its line. The matcher test builds three files with identical contents under a
 * temporary folder, so only their paths decide the match.
 */
package investigation

import com.altatix.investigator.intake.FrameMatcher
import com.altatix.investigator.intake.ReportFrame
import com.altatix.investigator.intake.ReportSignals
import com.altatix.logindexer.model.StackFrame
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.FolderCodeIndex

class IntakeRulesTest {
    @Test
    fun `frames are parsed from JVM and Python lines, and a bad line number drops them all with a note`() {
        val lines = listOf(
            "java.lang.IllegalStateException: cart is empty",
            "\tat com.shop.Cart.total(Cart.kt:42)",
            "  File \"/srv/shop/cart.py\", line 11, in total",
        )
        val signals = FrameSignalParser().collectSignals(lines)
        assertEquals(ReportFrame(1, "at com.shop.Cart.total(Cart.kt:42)", StackFrame("Cart.kt", "com/shop/Cart.kt", 42)), signals.frames[0])
        assertEquals(StackFrame("/srv/shop/cart.py", "/srv/shop/cart.py", 11), signals.frames[1].frame)
        // One frame with the line number 4x drops every frame, not just its own, and leaves one
        // note.
        val broken = FrameSignalParser().collectSignals(lines + "\tat com.shop.Cart.add(Cart.kt:4x)")
        assertEquals(emptyList<ReportFrame>(), broken.frames)
        assertEquals(1, broken.notes.size)
    }

    @Test
    fun `exceptions, messages and code-shaped words are pulled from the report's text`() {
        val lines = listOf(
            "Caused by: java.lang.IllegalStateException: cart is empty",
            "panic: runtime error: index out of range",
            "\tat com.shop.Cart.totalPrice(Cart.kt:42)",
            "The `applyDiscount` step and cartTotal fail in JavaScript, e.g. for 'VIP9' users",
        )
        // The simple exception name comes from the Caused by line. The messages are the text after
        // the exception name and the text after panic:.
        val exceptions = ExceptionSignalExtractor().collectSignals(lines)
        assertEquals(listOf("IllegalStateException"), exceptions.exceptions)
        assertEquals(listOf("cart is empty", "runtime error: index out of range"), exceptions.messages)
        // Backticked and quoted words become messages. The terms keep java.lang, camelCase names
        // and VIP9, but not JavaScript.
        val text = TextSignalExtractor().collectSignals(lines)
        assertEquals(listOf("applyDiscount", "VIP9"), text.messages)
        assertEquals(listOf("java.lang", "IllegalStateException", "applyDiscount", "cartTotal", "VIP9"), text.terms)
        val all = exceptions + text
        // Combining the two puts exceptions first, then exception messages, then text messages;
        // capped at 4, VIP9 falls off.
        assertEquals(listOf("IllegalStateException", "cart is empty", "runtime error: index out of range", "applyDiscount"), all.exactSearches(4))
    }

    @Test
    fun `a frame resolves only to a single matching file, by path suffix first and then by name`(@TempDir dir: Path) {
        listOf("src/com/shop/Cart.kt", "other/Cart.kt", "lib/Util.kt").forEach {
            Files.createDirectories(dir.resolve(it).parent)
            Files.writeString(dir.resolve(it), "class Cart {\n    fun total() {\n    }\n}\n")
        }
        val index = FolderCodeIndex(dir)
        val matcher = FrameMatcher(index.indexedFiles().map { it.path }.toSet(), SymbolLookup(index))
        fun match(file: String, suffix: String, line: Int = 2) = matcher.findMatch(ReportFrame(0, "", StackFrame(file, suffix, line)))
        val bySuffix = match("Cart.kt", "com/shop/Cart.kt")
        assertEquals("src/com/shop/Cart.kt", bySuffix.file)
        assertEquals("total", bySuffix.symbol!!.name)
        // x/Util.kt matches no path by suffix, but Util.kt names exactly one file, so that file is
        // taken.
        assertEquals("lib/Util.kt", match("Util.kt", "x/Util.kt").file)
        // Two files named Cart.kt and no suffix match leave no file, with 2 candidates.
        val ambiguous = match("Cart.kt", "z/Cart.kt")
        assertNull(ambiguous.file)
        assertEquals(2, ambiguous.candidates)
        assertEquals(0, match("Main.kt", "app/Main.kt").candidates)
        assertNull(match("Cart.kt", "com/shop/Cart.kt", line = 9).symbol)
    }
}
