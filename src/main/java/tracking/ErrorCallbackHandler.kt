/*
 * Handles exceptions that escape coroutines in the context it belongs to: it prints the stack
 * trace, then passes the throwable to the optional callback if one is set.
 */
package tracking

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ErrorCallbackHandler(private val callback: ((t: Throwable) -> Unit)?) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, t: Throwable) {
        t.printStackTrace()
        callback?.invoke(t)
    }
}
