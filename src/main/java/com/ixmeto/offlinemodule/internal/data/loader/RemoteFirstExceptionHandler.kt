/*
 * Logs each exception handed to this handler for the remote-first job and, unless it is a
 * cancellation, starts a RemoteFirstLoadFailureNotifier on the loader's scope with that exception.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// remoteFirstJob 的异常处理：非取消异常时通知远程加载失败
internal class RemoteFirstExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val loader: ModuleLoader,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The log line names loadJob.
        log("Loader", "loadJob -> errorHandler: $exception")
        if (exception !is CancellationException) {
            loader.coroutineScope.launch(block = RemoteFirstLoadFailureNotifier(loader, exception))
        }
    }
}
