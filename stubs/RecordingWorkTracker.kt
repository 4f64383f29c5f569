// Stand-in for the host program's notification center (investigation.WorkTracker): it keeps each
// event as a line and, when asked, prints it.
package stubs

import com.altatix.notification.Work
import investigation.WorkTracker
import java.util.Collections

class RecordingWorkTracker(private val print: Boolean = false) : WorkTracker {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun begin(work: Work): WorkTracker.Handle {
        record("begin ${work.title} (${work.root})")
        return object : WorkTracker.Handle {
            override fun finish(message: String) = record("finish: $message")

            override fun fail(message: String) = record("fail: $message")

            override fun cancel() = record("cancel")
        }
    }

    private fun record(event: String) {
        events += event
        if (print) println("[notification] $event")
    }
}
