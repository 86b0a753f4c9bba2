package com.ixmeto.offlinemodule.internal.downloader

/**
 * toString yields the simple class name, such as "Downloading", for logs.
 */
sealed class DownloadState {

    override fun toString(): String {
        return this.javaClass.simpleName
    }

    object IDLE : DownloadState()

    object Pending : DownloadState()

    object Downloading : DownloadState()

    object Stopped : DownloadState()

    object Failed : DownloadState()
    object Succeed : DownloadState()
}
