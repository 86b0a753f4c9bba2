package tracking

import android.util.Log
import com.google.gson.Gson
import com.ixmeto.android.tracking.UploadResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import nf.a0_2
import nf.u_2
import nf.v_2
import nf.w_2
import nf.z_2
import java.io.File
import java.util.concurrent.TimeUnit

object TrackingUploader {
    private val okHttpClientLazy = lazy {
        w_2.b_2()
            .c(60, TimeUnit.SECONDS)
            .e(60, TimeUnit.SECONDS)
            .f(60, TimeUnit.SECONDS)
            .b()
    }
    val okhttpClient: w_2 get() = okHttpClientLazy.value

    /**
     * This is a rendezvous channel, so each send waits until the single consumer below takes the
     * file, and uploads therefore run one at a time.
     */
    private val uploadChannel = Channel<File>()

    init {
        // A single long-lived consumer is started when the object is first accessed.
        TrackingScopes.newScope().launch {
            uploadChannel.consumeEach {
                uploadFile(it)
            }
        }
    }

    fun uploadFile(file: File, reTry: Int = 3) {
        kotlin.runCatching {
            Log.d("XsTrackingLog ", "start upload ${file}")
            // Missing, empty or non-regular files are skipped without any request being made.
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
            val requestBody = v_2.a_2()
                .f(v_2.j)
                .b(
                    "log", file.name,
                    a0_2.c(u_2.d("application/octet-stream"), file)
                )
                .a("md5", md5)
                .e()
            val request = z_2.a_2()
                .i(url)
                .f(requestBody)
                .a()
            // Up to reTry attempts are made, stopping at the first reply whose code is 200. A file
            // that never succeeds is kept on disk.
            repeat(reTry) {
                okhttpClient.a(request).execute().use {
                    if (it.A()) {
                        val uploadResult = Gson().fromJson(
                            it.a()?.G(), UploadResult::class.java
                        )
                        Log.d("XsTrackingLog ", "${file} upload result: ${uploadResult}")
                        if (uploadResult?.code == 200) {
                            // The local copy is removed only after confirmed success.
                            file.delete()
                            return
                        }
                    }
                }
            }
        }.onFailure { Log.e("XsTrackingLog", it.toString()) }
    }

    fun uploadLog(file: File) {
        // Each call launches a new scope so callers never block while the consumer is busy.
        TrackingScopes.newScope().launch {
            uploadChannel.send(file)
        }
    }
}
