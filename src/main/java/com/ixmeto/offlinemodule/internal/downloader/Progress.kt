/*
 * Holds downloaded and total byte counts; percent is 0.0 when chunked, otherwise
 * ratio(downloadSize, totalSize).
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.utilities.ratio

class Progress(var downloadSize: Long = 0L, var totalSize: Long = 0L, var isChunked: Boolean = false) {
    /**
     * A zero total is never complete, even when both counts are 0.
     */
    fun isComplete() = totalSize > 0 && totalSize == downloadSize

    fun percent(): Double {
        if (isChunked) return 0.0
        return ratio(downloadSize, totalSize)
    }

    override fun toString(): String {
        return "${percent()}"
    }
}
