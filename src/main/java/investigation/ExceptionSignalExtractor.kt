/*
 * Scans each log line for an exception class name with an optional message after a colon, and for
 * lines starting with "panic:". It keeps the short class names and any messages of suitable
 * length. Both lists are deduplicated in first-seen order and capped before being returned as
 * report signals.
 */
package investigation

import com.altatix.investigator.intake.ReportSignals

/** Extracts exception and panic signals from ordinary log/stack-trace lines. */
internal class ExceptionSignalExtractor : SignalSource {
    override fun collectSignals(lines: List<String>): ReportSignals {
        val exceptions = mutableListOf<String>()
        val errorMessages = mutableListOf<String>()
        for (line in lines) {
            EXCEPTION_REGEX.find(line)?.let { match ->
                exceptions += match.groupValues[1].substringAfterLast('.')
                // Group 2 is empty when no colon follows the name, so the length check adds
                // nothing in that case.
                match.groupValues[2].trim().takeIf { it.length in MIN_MESSAGE_LENGTH..MAX_SIGNAL_LENGTH }
                    ?.let { errorMessages += it }
            }
            PANIC_REGEX.find(line)?.let { match ->
                match.groupValues[1].trim().takeIf { it.length in MIN_MESSAGE_LENGTH..MAX_SIGNAL_LENGTH }
                    ?.let { errorMessages += it }
            }
        }
        return ReportSignals(
            exceptions = exceptions.distinct().take(MAX_SIGNALS_PER_KIND),
            messages = errorMessages.distinct().take(MAX_SIGNALS_PER_KIND),
        )
    }

    companion object {
        /**
         * A match must end in Exception, Error, Failure, Fault or Panic, and must follow line
         * start, whitespace, "Caused by:" or a thread header.
         */
        private val EXCEPTION_REGEX = Regex(
            """(?:^|\s|Caused by:\s*|Exception in thread "[^"]*"\s*)((?:[a-zA-Z_$][\w$]*\.)*[A-Z][\w$]*(?:Exception|Error|Failure|Fault|Panic))\b(?::\s*(.*))?"""
        )

        private val PANIC_REGEX = Regex("""^\s*panic:\s*(.+)$""")

        // Length bounds for kept messages.
        private const val MAX_SIGNAL_LENGTH = 200
        private const val MAX_SIGNALS_PER_KIND = 8
        private const val MIN_MESSAGE_LENGTH = 4
    }
}
