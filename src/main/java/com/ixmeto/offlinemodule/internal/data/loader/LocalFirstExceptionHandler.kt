/*
 * Logs each exception handed to this handler for the local-first job and, unless it is a
 * cancellation, starts a LocalLoadFailureNotifier on the loader's scope with that exception.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// localFirstJob 的异常处理：非取消异常时通知本地加载失败
internal class LocalFirstExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val loader: ModuleLoader,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        log("Loader", "localFirstJob -> errorHandler: $exception")
        if (exception !is CancellationException) {
            // The notifier object is the coroutine's body, so it runs in its own coroutine and not
            // inside this handler.
            loader.coroutineScope.launch(block = LocalLoadFailureNotifier(loader, exception))
        }
    }
}
