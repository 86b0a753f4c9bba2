/*
 * Holds the download state for one manifest and decides, from an HTTP response, whether its file
 * still has to be fetched. prepareDownload reads the chunked flag and content length, creates the
 * download directory if needed, and compares an existing file's MD5 with the manifest's. A match
 * counts as already downloaded. A mismatch deletes the file and calls recreate on its shadow. The
 * sizes and chunked flag it sets are copied into the shared Progress object by the actor whenever
 * currentProgress sends it a query.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.downloadDir
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.isChunked
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.recreate
import com.ixmeto.offlinemodule.internal.utilities.shadow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File

internal abstract class BaseDownloader(
    val mppManifest: MppManifest,
    val coroutineScope: CoroutineScope
) : Downloader {

    val downloadFile = mppManifest.downloadFile()
    val downloadShadowFile = downloadFile.shadow()

    private var totalSize = 0L

    var downloadSize = 0L
    /**
     * One Progress instance is reused for every query, so each caller receives the same object,
     * and later queries overwrite it.
     */
    private val progress = Progress()
    private var isChunked = false

    // Answers progress queries one at a time so the snapshot is consistent
    override var actor: SendChannel<QueryProgress> = GlobalScope.actor<QueryProgress>(Dispatchers.IO) {
        for (msg in channel) {
            progress.downloadSize = downloadSize
            progress.totalSize = totalSize
            progress.isChunked = isChunked

            msg.completableDeferred.complete(progress)
        }
    }

    /**
     * Suspends until the actor has handled this query and completed the deferred with the current
     * snapshot.
     */
    override suspend fun currentProgress(): Progress {
        val deferred = CompletableDeferred<Progress>()
        actor.send(QueryProgress(deferred))
        return deferred.await()
    }

    /**
     * @return true need download
     */
    fun prepareDownload(response: Response<ResponseBody>): Boolean {
        val isChunked = response.isChunked()
        val totalDownloadSize = response.contentLength()

        // 初始化下载目录
        val downloadDir = mppManifest.downloadDir()
        if (!downloadDir.exists() || !downloadDir.isDirectory) {
            downloadDir.mkdirs()
        }

        // For example, if the manifest md5 equals the digest of the file on disk, downloaded is
        // true and the method returns false.
        val downloaded: Boolean = if (downloadFile.exists()) {
            val downloadFileMD5 = MD5.getMD5(downloadFile)
            if (mppManifest.md5 == downloadFileMD5) {
                log("Downloader", "md5 matched, already downloaded")
                true
            } else {
                log("Downloader", "md5 not matched, continue downloaded")
                downloadFile.delete()
                downloadShadowFile.recreate()
                false
            }
        } else {
            downloadShadowFile.recreate()
            false
        }
        // An already downloaded file reports a full size, for example 5000 of 5000; otherwise
        // progress restarts from zero.
        if (downloaded) {
            downloadSize = totalDownloadSize
        } else {
            downloadSize = 0L
        }
        totalSize = totalDownloadSize
        this.isChunked = isChunked
        return !downloaded
    }
}
