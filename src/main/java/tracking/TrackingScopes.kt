package tracking

import ef.i1_2

object TrackingScopes {
    private val dispatcher1 = i1_2.d()
    private val dispatcher2 = i1_2.c()
    private val dispatcher3 = i1_2.b()
    private val dispatcher4  = i1_2.a()
    fun newScope(callback: ((t: Throwable) -> Unit)? = null): TrackingScope {
        // Every scope shares the same dispatcher, and each call returns a fresh scope with its own
        // job.
        return TrackingScope(dispatcher3, callback)
    }
}
