/*
 * Reads body length, chunked transfer and range support from Retrofit response headers, treating a
 * missing header as an empty string.
 */
package com.ixmeto.offlinemodule.internal.utilities

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Requests the body from byte 0 onward, so a server that supports ranges can show it through its
 * reply.
 */
internal val RANGE_CHECK_HEADER = mapOf("Range" to "bytes=0-")

internal fun Response<ResponseBody>.closeQuietly() {
    body()?.closeQuietly()
    errorBody()?.closeQuietly()
}

/**
 * Gives -1 when Content-Length is absent or not a number.
 */
internal fun Response<*>.contentLength(): Long {
    return header("Content-Length").toLongOrDefault(-1L)
}

internal fun Response<*>.isChunked(): Boolean {
    return header("Transfer-Encoding") == "chunked"
}

/**
 * Any one sign is enough: status 206, a non-empty Content-Range, or Accept-Ranges equal to bytes.
 */
internal fun Response<*>.isSupportRange(): Boolean {
    return code() == 206
            || header("Content-Range").isNotEmpty()
            || header("Accept-Ranges") == "bytes"
}

private fun Response<*>.header(key: String): String {
    return headers()[key].orEmpty()
}

internal fun String.toLongOrDefault(default: Long): Long {
    return try {
        toLong()
    } catch (e: NumberFormatException) {
        default
    }
}
