/*
 * Downloads a file in parallel byte ranges when `prepareDownload` accepts the response. The
 * content length decides how many ranges are used: 1, 2, 3 or 5. Each range is fetched with its
 * own HTTP Range request on the IO dispatcher and written into its own memory-mapped region of the
 * shadow file. Byte counts go through an actor that adds them to `downloadSize`. The shadow file
 * is renamed to the download file only after every range has finished.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.mappedByteBuffer
import com.ixmeto.offlinemodule.internal.utilities.parallel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import retrofit2.Response

internal class RangeDownloader(
    mppManifest: MppManifest,
    coroutineScope: CoroutineScope
) : BaseDownloader(mppManifest, coroutineScope) {

    companion object {
        private const val TAG = "RangeDownloader"

        /**
         * The thresholds are 512 KiB, 2 MiB and 5 MiB.
         */
        private const val ONE_CONNECTION_UPPER_LIMIT = 512 * 1024L
        private const val TWO_CONNECTION_UPPER_LIMIT = ONE_CONNECTION_UPPER_LIMIT * 4
        private const val THREE_CONNECTION_UPPER_LIMIT = 5 * 1024 * 1024L
        private const val MAX_CONNECTION_COUNT = 5

        private const val BUFFER_SIZE = 8192
    }

    private val ranges = arrayListOf<Range>()

    override suspend fun download(response: Response<ResponseBody>) {
        log(TAG, "download start")
        try {
            if (prepareDownload(response)) {
                startDownload(response)
            }
        } finally {
            // Runs even when preparation or a range request throws, so the initial response is
            // always closed.
            response.closeQuietly()
        }
        log(TAG, "download end")
    }

    private suspend fun startDownload(response: Response<ResponseBody>) {
        val contentLength = response.contentLength()
        val rangeCount = determineRangeCount(contentLength)
        log(TAG, "startDownload -> rangeCount=$rangeCount")
        // For example, with contentLength 10 and rangeCount 3, avg is 3. The ranges become (start
        // 0, length 4), (start 4, length 3) and (start 7, length 3). Together they cover every
        // byte exactly once.
        val avg = contentLength / rangeCount
        var startOffset = 0L
        var rangeLength = 0L
        repeat(rangeCount) {
            startOffset += rangeLength
            // The first range also takes the remainder of the division
            rangeLength = if (it == 0) avg + contentLength % rangeCount else avg
            ranges.add(
                Range(
                    startOffset = startOffset,
                    contentLength = rangeLength,
                    current = 0L
                )
            )
        }
        log(TAG, "startDownload -> ranges=$ranges")

        // Collects the byte counts reported by every range into the total download size
        val progressChannel = coroutineScope.actor<Int> {
            channel.consumeEach {
                downloadSize += it
            }
        }

        parallel(ranges, count = rangeCount) {
            download(range = it, mppManifest = mppManifest, channel = progressChannel)
        }

        // This runs only after `parallel` returns, so no range is still sending. Closing the
        // channel ends `consumeEach`.
        progressChannel.close()

        // Rename download shadow file to download file
        downloadShadowFile.renameTo(downloadFile)
    }

    private suspend fun download(
        range: Range,
        mppManifest: MppManifest,
        channel: SendChannel<Int>
    ) = coroutineScope {
        val deferred = async(Dispatchers.IO) {
            val downloadPath = mppManifest.downloadPath!!
            // The Range end offset is inclusive, hence the -1. A range starting at 4 with length 3
            // asks for bytes=4-6.
            val headers = mapOf("Range" to "bytes=${range.startOffset}-${range.startOffset + range.contentLength - 1}")
            val result = apiService.download(downloadPath, headers)
            // A non-successful status or a missing body throws. The failure then propagates
            // through `await` into `parallel`.
            if (!result.isSuccessful || result.body() == null) {
                // Check http return status
                throw RuntimeException("Request failed!")
            }
            result.body()?.use {
                it.byteStream().use {
                    val byteArray = ByteArray(BUFFER_SIZE)
                    // Each range maps only its own window of the shadow file, so parallel writes
                    // never overlap.
                    val mappedByteBuffer = downloadShadowFile.mappedByteBuffer(
                        start = range.startOffset,
                        size = range.contentLength
                    )
                    var len: Int
                    while (true) {
                        len = it.read(byteArray)
                        // The loop stops at end of stream, or early if the coroutine was
                        // cancelled.
                        if (!isActive || len == -1) {
                            return@use
                        }
                        mappedByteBuffer.put(byteArray, 0, len)
                        range.current += len
                        // `send` suspends until the actor takes the count.
                        channel.send(len)
                    }
                }
            }
        }
        deferred.await()
    }

    /**
     * Each upper limit is exclusive. Exactly 512 KiB therefore gives 2 ranges, and 3 MiB gives 3.
     */
    private fun determineRangeCount(contentLength: Long): Int = when {
        contentLength < ONE_CONNECTION_UPPER_LIMIT -> 1
        contentLength < TWO_CONNECTION_UPPER_LIMIT -> 2
        contentLength < THREE_CONNECTION_UPPER_LIMIT -> 3
        else -> MAX_CONNECTION_COUNT
    }

}
