/*
 * Both download overloads end in one NetworkClient.downloadFile call. The Listener overload wraps
 * its listener in a DownloadListener, and the second overload wraps that in a
 * NetworkClient.DownloadCallback. Each event passes unchanged through both adapters, and the
 * success path may be null.
 */
package app.common

import android.content.Context

/**
 * Downloads a file into a folder with [NetworkClient.downloadFile], under the names its callers use.
 */
object FileDownloader {

    interface DownloadListener {
        fun onDownloadSuccess(path: String?)

        fun onDownloadFailed()

        fun onDownloadProgress(progress: Int)
    }

    /**
     * Carries the same three events as DownloadListener under other names; the first download
     * overload adapts it.
     */
    interface Listener {
        fun onFileReady(path: String?)

        fun onFailed()

        fun onProgress(progress: Int)
    }

    fun download(context: Context, url: String, dir: String, listener: Listener) =
        download(context, url, dir, object : DownloadListener {
            override fun onDownloadSuccess(path: String?) = listener.onFileReady(path)

            override fun onDownloadFailed() = listener.onFailed()

            override fun onDownloadProgress(progress: Int) = listener.onProgress(progress)
        })

    fun download(context: Context, url: String, dir: String, listener: DownloadListener) =
        NetworkClient.downloadFile(context, url, dir, object : NetworkClient.DownloadCallback {
            override fun onSuccess(path: String?) = listener.onDownloadSuccess(path)

            override fun onFailure() = listener.onDownloadFailed()

            override fun onProgress(progress: Int) = listener.onDownloadProgress(progress)
        })
}
