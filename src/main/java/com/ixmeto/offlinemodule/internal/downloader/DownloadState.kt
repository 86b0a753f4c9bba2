/*
 * Defines the states of a download as singleton objects, whose toString gives the simple class
 * name, plus boolean predicates over them.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.downloader.DownloadState.Downloading
import com.ixmeto.offlinemodule.internal.downloader.DownloadState.Failed
import com.ixmeto.offlinemodule.internal.downloader.DownloadState.IDLE
import com.ixmeto.offlinemodule.internal.downloader.DownloadState.Pending
import com.ixmeto.offlinemodule.internal.downloader.DownloadState.Stopped
import com.ixmeto.offlinemodule.internal.downloader.DownloadState.Succeed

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

/**
 * True for every state except Downloading, which includes IDLE and Pending.
 */
internal val DownloadState.isEnd: Boolean
    get() = this is IDLE
            || this is Pending
            || this is Stopped
            || this is Failed
            || this is Succeed

/**
 * Pending counts as started here, so it is both started and ended.
 */
internal val DownloadState.isStarted: Boolean
    get() = this is Pending
            || this is Downloading

internal val DownloadState.isSucceed: Boolean
    get() = this is Succeed

internal val DownloadState.isFailed: Boolean
    get() = this is Failed
