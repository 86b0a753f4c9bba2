/*
 * Passes each progress value from a download task's progress flow to a RemoteFirstProgressUpdater
 * built from this loader and a base progress. RemoteFirstProgressJob wraps that call as a suspend
 * function that takes a CoroutineScope.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

// 收集下载进度并交给进度更新回调
internal suspend fun ModuleLoader.runRemoteFirstProgressJob(task: DownloadTask, baseProgress: Int) {
    // cancellable() checks for cancellation before each emitted value, so a cancelled job stops
    // even if the flow ignores cancellation; the empty collect() only drives the flow.
    task.progress()
        .cancellable()
        .onEach(RemoteFirstProgressUpdater(this, baseProgress))
        .collect()
}

internal class RemoteFirstProgressJob(
    private val task: DownloadTask,
    private val loader: ModuleLoader,
    private val baseProgress: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loader.runRemoteFirstProgressJob(task, baseProgress)
}
