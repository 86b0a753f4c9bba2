package tracking

import kotlinx.coroutines.Dispatchers

object TrackingScopes {
    private val dispatcher1 = Dispatchers.Unconfined
    private val dispatcher2 = Dispatchers.Main
    private val dispatcher3 = Dispatchers.IO
    private val dispatcher4  = Dispatchers.Default
    fun newScope(callback: ((t: Throwable) -> Unit)? = null): TrackingScope {
        // Every scope shares the same dispatcher, and each call returns a fresh scope with its own
        // job.
        return TrackingScope(dispatcher3, callback)
    }
}
