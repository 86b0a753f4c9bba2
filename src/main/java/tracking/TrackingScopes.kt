/*
 * Creates TrackingScope instances that always run on the IO dispatcher. Each scope gets its own
 * supervisor job and optional error callback.
 */
package tracking

import kotlinx.coroutines.Dispatchers

object TrackingScopes {
    private val unconfinedDispatcher = Dispatchers.Unconfined
    private val mainDispatcher = Dispatchers.Main
    private val ioDispatcher = Dispatchers.IO
    private val defaultDispatcher = Dispatchers.Default
    fun newScope(callback: ((t: Throwable) -> Unit)? = null): TrackingScope {
        return TrackingScope(ioDispatcher, callback)
    }
}
