/*
 * A coroutine scope built from a supervisor job, the given context and ErrorCallbackHandler. One
 * failing child does not cancel its siblings, and uncaught errors reach the callback.
 */
package tracking

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class TrackingScope(
    context: CoroutineContext,
    callback: ((t: Throwable) -> Unit)?
) : CoroutineScope, Closeable {
    override val coroutineContext = SupervisorJob() + context + ErrorCallbackHandler(callback)
    override fun close() {
        coroutineContext.cancel()
    }
}
