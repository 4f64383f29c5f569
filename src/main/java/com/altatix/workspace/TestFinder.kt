/*
 * Walks the whole tree under the root, keeps only the files that look like tests by their folder
 * or name, and returns each of their lines that contains a symbol's text. Files and lines come in
 * a stable order, and the scan stops once enough matches are found.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readLines

/** Finds the test files under [root] that name a symbol. */
class TestFinder(private val root: Path) {

    /** A test file's line that names the symbol; [path] is relative to the root, [line] 1-based. */
    data class Match(
        val path: String,
        val line: Int,
        val text: String,
    )

    /**
     * The walk is sorted and closed before any file is read. A file that cannot be read as UTF-8
     * lines adds nothing. The match is a plain substring, so "Cart" also matches "CartItem". The
     * lazy sequence stops reading files after [maxResults] matches.
     */
    fun find(symbol: String, maxResults: Int = 20): List<Match> =
        Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() && isTest(root.relativize(it)) }
                .sorted()
                .toList()
        }.asSequence().flatMap { file ->
            val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
            lines.withIndex()
                .filter { (_, text) -> text.contains(symbol) }
                .map { (index, text) -> Match(root.relativize(file).toString().replace('\\', '/'), index + 1, text.trim()) }
        }.take(maxResults).toList()

    private fun isTest(relative: Path): Boolean {
        val parts = relative.map { it.toString() }
        // Any hidden part of the path, such as .git or .gradle, rules the file out, even inside a
        // test folder.
        if (parts.any { it.startsWith(".") }) return false
        // Examples: src/test/CartSpec.kt passes by its folder, CartTest.kt by its name,
        // test_cart.py by its prefix and cart_test.go by its suffix; the extension is dropped
        // before the name checks.
        val name = relative.name.substringBeforeLast('.')
        return parts.dropLast(1).any { it == "test" || it == "tests" } ||
            name.endsWith("Test") || name.endsWith("Tests") || name.startsWith("test_") || name.endsWith("_test")
    }
}
