package investigation

import com.altatix.logindexer.model.StackFrame

/** Finds the stack frames of a report's lines: JVM `at a.b.C.m(C.kt:42)` and Python `File "x.py", line 42`. */
object FrameIndexer {
    private val jvmFrame = Regex("""^\s*at\s+(?:[\w$.-]+/)?([\w$.]+)\.[\w$<>]+\(([^():]+):(\w+)\)""")
    private val pythonFrame = Regex("""^\s*File "([^"]+)", line (\w+)""")

    /** Each frame with the index of its line. A line number that does not parse throws NumberFormatException. */
    fun findFrames(lines: List<String>): List<Pair<Int, StackFrame>> =
        lines.mapIndexedNotNull { index, line ->
            jvmFrame.find(line)?.let { match ->
                val (type, file, number) = match.destructured
                val folder = type.substringBeforeLast('.', "").replace('.', '/')
                val suffix = if (folder.isEmpty()) file else "$folder/$file"
                return@mapIndexedNotNull index to StackFrame(file, suffix, number.toInt())
            }
            pythonFrame.find(line)?.let { match ->
                val (file, number) = match.destructured
                val path = file.replace('\\', '/')
                index to StackFrame(file, path, number.toInt())
            }
        }
}
