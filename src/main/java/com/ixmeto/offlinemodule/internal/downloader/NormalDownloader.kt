/*
 * Streams a response body into the inherited shadow file on the IO dispatcher and adds each read's
 * byte count to the inherited downloadSize. It then renames the shadow file to downloadFile only
 * if the scope is still active. download calls prepareDownload first, and its finally block closes
 * the response even when preparation or copying throws.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import okio.buffer
import okio.sink
import retrofit2.Response

internal class NormalDownloader(mppManifest: MppManifest, coroutineScope: CoroutineScope) :
    BaseDownloader(mppManifest, coroutineScope) {

    companion object {
        private const val TAG = "NormalDownloader"
        private const val BUFFER_SIZE = 8 * 1024L
    }

    private suspend fun startDownload(body: ResponseBody) {
        coroutineScope {
            // The copy runs on Dispatchers.IO and is awaited at once, so the rename below runs
            // only after the file is fully written or the copy has stopped.
            val job = async(Dispatchers.IO) {
                val source = body.source()
                val sink = downloadShadowFile.sink().buffer()
                val sinkBuffer = sink.buffer()
                try {
                    // Each read returns the bytes moved, at most 8192, or -1 at end of stream.
                    var read = source.read(sinkBuffer, BUFFER_SIZE)
                    // Cancellation ends the loop between reads, leaving a partial shadow file that
                    // is not renamed.
                    while (this.isActive && read != -1L) {
                        downloadSize += read
                        read = source.read(sinkBuffer, BUFFER_SIZE)
                    }
                    sink.flush()
                } finally {
                    sink.closeQuietly()
                    source.closeQuietly()
                }
            }
            job.await()
            if (this.isActive) {
                // only update file when tasks are still active
                downloadShadowFile.renameTo(downloadFile)
            }
        }
    }

    override suspend fun download(response: Response<ResponseBody>) {
        log(TAG, "download start")
        try {
            if (prepareDownload(response)) {
                // If prepareDownload returns false, nothing is written, but the response is still
                // closed.
                startDownload(response.body()!!)
            }
        } finally {
            response.closeQuietly()
        }
        log(TAG, "download end")
    }
}
