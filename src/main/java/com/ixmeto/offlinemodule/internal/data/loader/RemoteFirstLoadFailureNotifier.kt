/*
 * Suspending action that reports a failed load to the loader through a LoadFailed reason holding
 * the throwable's message.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import kotlinx.coroutines.CoroutineScope

internal class RemoteFirstLoadFailureNotifier(private val loader: ModuleLoader, private val error: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val reason = FailedReason.LoadFailed()
        // If error.message is null, the template inserts the text null.
        reason.message = "加载异常: ${error.message}"
        loader.notifyFailed(reason)
    }
}
