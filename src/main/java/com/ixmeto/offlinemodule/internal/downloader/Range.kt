/*
 * Mutable start offset, content length and current value, each defaulting to zero.
 */
package com.ixmeto.offlinemodule.internal.downloader

data class Range(var startOffset: Long = 0, var contentLength: Long = 0, var current: Long = 0)
