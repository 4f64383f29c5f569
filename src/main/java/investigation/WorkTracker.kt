package investigation

import com.altatix.notification.Work

/** The host program's notification center. */
interface WorkTracker {
    fun begin(work: Work): Handle

    /** One piece of work as the notification center shows it. */
    interface Handle {
        fun finish(message: String)

        fun fail(message: String)

        fun cancel()
    }
}
