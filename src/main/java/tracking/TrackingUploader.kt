/*
 * Uploads log files to the configured URL as multipart form posts and deletes each file once the
 * server reports code 200. Files given to enqueueUpload pass through a rendezvous channel. One
 * coroutine, started when the object is first used, drains that channel, so queued uploads run one
 * after another on the IO dispatcher. When uploadFile is called directly, it runs on the caller's
 * thread.
 */
package tracking

import android.util.Log
import com.google.gson.Gson
import com.ixmeto.android.tracking.UploadResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.TimeUnit

object TrackingUploader {
    private val okHttpClientLazy = lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    val okhttpClient: OkHttpClient get() = okHttpClientLazy.value

    /**
     * Has no buffer, so each send waits until the consumer takes the file.
     */
    private val uploadChannel = Channel<File>()

    init {
        TrackingScopes.newScope().launch {
            uploadChannel.consumeEach {
                uploadFile(it)
            }
        }
    }

    /**
     * Each early return leaves the file in place. An exception from any attempt ends all remaining
     * attempts and is only logged.
     */
    fun uploadFile(file: File, reTry: Int = 3) {
        kotlin.runCatching {
            Log.d("XsTrackingLog ", "start upload ${file}")
            if (!file.isNonEmptyFile) {
                return
            }
            val url = XsTrackingLog.uploadUrl
            if (url == null) {
                return
            }
            val md5 = file.md5OrNull
            if (md5 == null) {
                return
            }
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "log", file.name,
                    file.asRequestBody("application/octet-stream".toMediaType())
                )
                .addFormDataPart("md5", md5)
                .build()
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            // A non-2xx response, or a body code other than 200, moves on to the next attempt.
            // With the default of 3, the file is posted at most three times.
            repeat(reTry) {
                okhttpClient.newCall(request).execute().use {
                    if (it.isSuccessful) {
                        val uploadResult = Gson().fromJson(
                            it.body?.string(), UploadResult::class.java
                        )
                        Log.d("XsTrackingLog ", "${file} upload result: ${uploadResult}")
                        if (uploadResult?.code == 200) {
                            file.delete()
                            return
                        }
                    }
                }
            }
        }.onFailure { Log.e("XsTrackingLog", it.toString()) }
    }

    fun enqueueUpload(file: File) {
        TrackingScopes.newScope().launch {
            uploadChannel.send(file)
        }
    }
}
