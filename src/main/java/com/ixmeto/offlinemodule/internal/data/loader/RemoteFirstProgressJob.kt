package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

// 收集下载进度并交给进度更新回调
internal suspend fun ModuleLoader.runRemoteFirstProgressJob(task: DownloadTask, generation: Int) {
    task.progress()
        .cancellable()
        .onEach(RemoteFirstProgressUpdater(this, generation))
        .collect()
}
