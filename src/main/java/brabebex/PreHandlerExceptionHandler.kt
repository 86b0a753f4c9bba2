/*
 * A coroutine exception handler that forwards each exception to the thread's pre-handler on API
 * 26–27 only. It looks up Thread.getUncaughtExceptionPreHandler once by reflection and keeps it
 * only if public and static. It caches the result in a volatile field, a failed lookup included as
 * null.
 */
package brabebex

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    @Volatile
    private var _preHandler: Any? = this// `null` means no preHandler

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.O_MR1) {
            getPreHandler()?.invoke(null)
                ?.let { it as? Thread.UncaughtExceptionHandler }
                ?.uncaughtException(Thread.currentThread(), exception)
        }
    }

    fun getPreHandler(): Method? {
        _preHandler.let { if (it !== this) return it as Method? }

        var preHandler: Method? = null
        try {
            preHandler = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                .takeIf { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) }
        } catch (t: Throwable) {
            // suppress all
        }

        return preHandler.also { _preHandler = it }
    }
}
