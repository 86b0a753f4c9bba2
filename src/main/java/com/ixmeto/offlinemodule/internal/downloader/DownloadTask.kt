/*
 * Downloads and installs the package described by one manifest, inside a lazily started coroutine
 * job. That job sends a probe request, picks a range-capable or plain downloader based on the
 * response, runs it, installs the result, and records the outcome in a shared state field. start()
 * marks the task pending and hands it to DownloadManager.enqueue, and run() or join() then starts
 * the job by joining it. stop(), progress() and the job all read the same state and downloader
 * fields. Success, failure and stopping each call DownloadManager.dequeue.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.RANGE_CHECK_HEADER
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.install
import com.ixmeto.offlinemodule.internal.utilities.isSupportRange
import com.ixmeto.offlinemodule.internal.utilities.log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody
import retrofit2.Response

class DownloadTask(
    val mppManifest: MppManifest,
    private val coroutineScope: CoroutineScope
) {
    private val TAG = "DownloadTask[${mppManifest.moduleId}]"

    private var downloader: Downloader? = null

    private val progressFlow: MutableStateFlow<Int> = MutableStateFlow(0)

    private var currentState: DownloadState = DownloadState.IDLE

    var failedReason: String? = null

    /**
     * Catches exceptions that escape the job, such as a failure of the probe request, which is
     * made before the try block. Non-cancellation errors mark the task failed in a newly launched
     * coroutine, while cancellation only dequeues the task.
     */
    private val errorHandler = CoroutineExceptionHandler { _, e ->
        log(TAG, "downloadJob -> $e")
        if (e !is CancellationException) {
            coroutineScope.launch {
                notifyFailed()
            }
        } else {
            DownloadManager.dequeue(this)
        }
    }

    /**
     * Because the job is LAZY, nothing runs until run() or join() joins it, and the job can run at
     * most once for this task.
     */
    private val downloadJob: Job = coroutineScope.launch(errorHandler + Dispatchers.IO, CoroutineStart.LAZY) {
        log(TAG, "downloadJob -> start")
        val response: Response<ResponseBody> =
            apiService.download(mppManifest.downloadPath!!, RANGE_CHECK_HEADER)

        try {
            if (response.isSuccessful && response.body() != null) {
                // The probe response decides the strategy. When the response reports range
                // support, the range downloader is used, otherwise the normal one.
                downloader = if (response.isSupportRange()) {
                    RangeDownloader(mppManifest, coroutineScope)
                } else {
                    NormalDownloader(mppManifest, coroutineScope)
                }
                notifyStarted()

                // The whole transfer finishes inside this call, so install is reached only after
                // download returns.
                withContext(Dispatchers.IO) {
                    downloader?.download(response)
                }

                if (this@DownloadTask.install(mppManifest)) {
                    notifySucceed()
                } else {
                    notifyFailed()
                }
            } else {
                throw RuntimeException("request failed")
            }
        } catch (e: Exception) {
            log(TAG, "downloadJob -> e:$e")
            // A cancellation caused by stop() is not recorded as a failure, because stop() sets
            // the Stopped state itself.
            if (e !is CancellationException) {
                notifyFailed()
            }
        } finally {
            // Once the try block is entered, the probe response is closed on every path: success,
            // failure or cancellation.
            response.closeQuietly()
        }
        log(TAG, "downloadJob -> end")
    }

    private val isStarted: Boolean
        get() = currentState.isStarted

    /**
     * Until the job has created a downloader, callers receive a default Progress.
     */
    private suspend fun currentProgress(): Progress = downloader?.currentProgress() ?: Progress()

    val isActive: Boolean
        get() = downloadJob.isActive

    val isCompleted: Boolean
        get() = downloadJob.isCompleted

    val isFailed: Boolean
        get() = currentState.isFailed

    val isSucceed: Boolean
        get() = currentState.isSucceed

    private fun notifyFailed() {
        currentState = DownloadState.Failed
        log(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }

    private fun notifyPending() {
        currentState = DownloadState.Pending
        log(TAG, "currentState=$currentState")
    }

    private fun notifyStarted() {
        currentState = DownloadState.Downloading
        log(TAG, "currentState=$currentState")
    }

    private fun notifyStopped() {
        currentState = DownloadState.Stopped
        log(TAG, "currentState=$currentState")
    }

    private fun notifySucceed() {
        currentState = DownloadState.Succeed
        log(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }

    fun progress(
        interval: Long = 10,
        keepAfterEnd: Boolean = true
    ): Flow<Progress> {
        // flatMapLatest restarts the polling loop each time progressFlow changes. This class never
        // changes progressFlow from 0, so each collector gets a single loop.
        return progressFlow.flatMapLatest {
            var first = false
            flow {
                if (!currentCoroutineContext().isActive) return@flow

                var progress = currentProgress()
                while (true) {
                    // The first snapshot is always emitted. For example, with keepAfterEnd=false,
                    // a task that has already ended emits one Progress and then completes.
                    if (first && currentState.isEnd && !keepAfterEnd) {
                        return@flow
                    }
                    emit(progress)

                    first = true
                    // A complete snapshot is emitted before the flow ends, so collectors always
                    // see the final value.
                    if (progress.isComplete()) return@flow

                    delay(interval)
                    if (!currentCoroutineContext().isActive) return@flow

                    progress = currentProgress()
                }
            }
        }
    }

    /**
     * Dequeues right away, whereas stop() dequeues again only later, and only if the task has
     * started.
     */
    fun remove(deleteFile: Boolean = false) {
        DownloadManager.dequeue(this)
        stop()
        if (deleteFile) {
            mppManifest.downloadFile().delete()
        }
    }

    suspend fun run() {
        log(TAG, "run -> downloadJob isActive=${downloadJob.isActive}")
        // An already active job is not waited on, so this call returns at once.
        if (downloadJob.isActive) return;
        // joining the lazy job also starts it
        downloadJob.join()
    }

    suspend fun join() {
        log(TAG, "downloadJob -> await")
        downloadJob.join()
    }

    fun start(force: Boolean = false): DownloadTask {
        // Only an active job is refused here. A job that has completed cannot start again, so
        // start() only re-enqueues the task.
        if (!downloadJob.isActive) {
            coroutineScope.launch {
                notifyPending()
                try {
                    DownloadManager.enqueue(this@DownloadTask, force)
                } catch (e: Exception) {
                    if (e !is CancellationException) {
                        notifyFailed()
                    }
                }
            }
        } else {
            log(TAG, "start -> already running")
        }
        return this
    }

    fun stop() {
        // The check runs in a launched coroutine, so the Stopped state is set asynchronously after
        // cancel is requested. A task that has not started is left untouched.
        coroutineScope.launch {
            if (isStarted) {
                DownloadManager.dequeue(this@DownloadTask)
                downloadJob.cancel()
                notifyStopped()
            }
        }
    }

    override fun toString(): String {
        return "DownloadTask(mppManifest=$mppManifest)"
    }
}
