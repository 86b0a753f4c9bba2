/*
 * Logs each exception handed to this handler for the update-check job; unless it is a
 * cancellation, it launches a new coroutine on the loader's scope that reports the message to the
 * update callback.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.utilities.log
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 自定义异常处理器
 */
internal class CheckForUpdatesExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val loader: ModuleLoader,
    private val updateCallback: UpdateCallback
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        log("Loader", "checkForUpdatesJob -> errorHandler: $exception")
        // A cancelled job is only logged, and the callback hears nothing.
        if (exception !is CancellationException) {
            loader.coroutineScope.launch {
                // A null message shows as "null" in this text, as string templates print null that
                // way.
                updateCallback.onUpdateError("检测更新异常: ${exception.message}")
            }
        }
    }
}
