/*
 * Coroutine scope where a failing child does not cancel its siblings, and uncaught errors go to
 * UncaughtCoroutineExceptionHandler.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

/**
 * 统一处理异常的scope，外部使用的时候，需要按照生命周期调用close
 */
class SafeCoroutineScope(
    context: CoroutineContext, errorHandler: ((Throwable) -> Unit)? = null
) : CoroutineScope, Closeable {

    /**
     * Later elements override earlier ones, so a Job in context replaces the SupervisorJob.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + context + UncaughtCoroutineExceptionHandler(
            errorHandler
        )

    override fun close() {
        coroutineContext.cancel()
    }
}
