/*
 * Coroutine exception handler that prints the stack trace of each uncaught failure and then passes
 * the throwable to an optional callback, as SafeCoroutineScope installs it.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 打印未捕获的协程异常，并交给errorHandler处理
 */
internal class UncaughtCoroutineExceptionHandler(
    private val errorHandler: ((Throwable) -> Unit)? = null
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, t: Throwable) {
        t.printStackTrace()

        errorHandler?.invoke(t)
    }
}
