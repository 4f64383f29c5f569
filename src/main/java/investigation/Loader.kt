@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package investigation

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class Loader {

    inner class SuspendContinuation(completion: Continuation<Any?>?) :
        ContinuationImpl(completion) {
        var state: Int = 0
        /**
         * These slots keep values across suspensions of load.
         */
        var savedA: Any? = null
        var savedB: Any? = null
        var savedC: Any? = null
        var savedD: Any? = null
        var savedE: Any? = null
        var savedF: Any? = null
        var savedG: Any? = null
        var savedH: Any? = null
        var result: Any? = null

        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result = result
            // Flag the continuation as resumed so load picks up from its saved state.
            state = state or Int.MIN_VALUE
            // Resuming re-enters load with null arguments, so anything it needs after suspending
            // must already be held in this continuation's fields.
            return this@Loader.load(null, null, null, null, this)
        }
    }
}
