/*
 * Declares a suspending download of a Retrofit response, a nullable progress snapshot and a
 * channel that takes progress queries.
 */
package com.ixmeto.offlinemodule.internal.downloader

import kotlinx.coroutines.channels.SendChannel
import okhttp3.ResponseBody
import retrofit2.Response

interface Downloader {
    suspend fun download(response: Response<ResponseBody>)

    suspend fun currentProgress(): Progress?
    var actor: SendChannel<QueryProgress>
}
