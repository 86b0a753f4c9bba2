/*
 * Suspending job that collects a download task's progress flow and forwards each update to the
 * loader, rescaling it into the range from baseProgress to 100.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

internal class LocalFirstProgressJob(
    private val task: DownloadTask,
    private val loader: ModuleLoader,
    private val baseProgress: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        task.progress().cancellable().onEach {
            // With base 20 and a task at 50: 50 * 80 / 100 + 20 = 60, truncated by toInt.
            loader.notifyProgress(
                (it.percent() * (100 - baseProgress) / 100 + baseProgress).toInt(),
                "资源下载中"
            )
        }.collect()
    }
}
