/*
 * Suspending callback that turns one download Progress into an overall percentage between
 * baseProgress and 100 and reports it to the loader.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.downloader.Progress

internal class RemoteFirstProgressUpdater(private val loader: ModuleLoader, private val baseProgress: Int) : suspend (Progress) -> Unit {
    override suspend fun invoke(progress: Progress) {
        // With base 10 and a full download: 100 * 90 / 100 + 10 = 100.
        loader.notifyProgress(
            (progress.percent() * (100 - baseProgress) / 100 + baseProgress).toInt(),
            "资源下载中"
        )
    }
}
