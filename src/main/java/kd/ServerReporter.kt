package kd

import android.content.Context
import app.push.PushLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import id.PushConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/** Reports this device and its user bindings to the push server at PushConfig's URLs. */
object ServerReporter {
    private val client = OkHttpClient()
    private val gson = Gson()

    /** Registers the device (its android id, package and app) with the push client id. */
    fun register(context: Context, clientId: String) {
        post(PushConfig.getDeviceUrl(), device(clientId).apply { addProperty("packageName", context.packageName) })
    }

    /** Binds a user to this device; the values are kept for an unbind that names none. */
    fun bind(userId: String?, bizType: String?, token: String?) {
        userId?.let { PushConfig.AppInfo.setUserId(it) }
        bizType?.let { PushConfig.AppInfo.setBizType(it) }
        token?.let { PushConfig.AppInfo.setToken(it) }
        post(PushConfig.getBindUrl(), user(userId, bizType, token))
    }

    fun unbind(userId: String, bizType: String, token: String) {
        post(PushConfig.getUnbindUrl(), user(userId, bizType, token))
    }

    private fun device(clientId: String? = null) = JsonObject().apply {
        addProperty("androidId", PushConfig.getAndroidId())
        addProperty("appId", PushConfig.AppInfo.getAppId())
        addProperty("appVersion", PushConfig.AppInfo.getAppVersion())
        addProperty("platform", "android")
        if (clientId != null) addProperty("clientId", clientId)
    }

    private fun user(userId: String?, bizType: String?, token: String?) = device().apply {
        addProperty("userId", userId)
        addProperty("bizType", bizType)
        addProperty("token", token)
    }

    /** Posts in the background; the server's answer (code 0 when done) is logged. */
    private fun post(url: String, body: JsonObject) {
        val request = Request.Builder().url(url)
            .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                PushLog.logError("report to $url failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val answer = response.use { it.body?.string().orEmpty() }
                val code = runCatching { gson.fromJson(answer, JsonObject::class.java)["code"].asInt }.getOrNull()
                if (response.isSuccessful && code == 0) PushLog.logDebug("report to $url: $answer")
                else PushLog.logError("report to $url refused: ${response.code} $answer")
            }
        })
    }
}
