/*
 * Keeps process-wide push settings in one singleton: the server base URL, the device's Android ID,
 * and the app and user identity values held in AppInfo. The URL getters build each endpoint from
 * the current base URL on every call, so a later setBaseUrl changes all endpoints at once.
 * setAndroidId should run before initAndroidId, because a stored ID blocks the system lookup.
 */
package id

import android.content.Context
import android.provider.Settings
import app.common.PreferenceStore

object PushConfig {
    private var baseUrl = "http://push.example/"
    private var deviceUrl = ""
    private var bindUrl = ""
    private var eventUrl = ""
    private var unbindUrl = ""

    private var androidId: String = ""

    /**
     * Every AppInfo field is lateinit, so each getter throws UninitializedPropertyAccessException
     * if it is read before its setter has run.
     */
    object AppInfo {
        private lateinit var userId: String
        private lateinit var bizType: String
        private lateinit var token: String
        private lateinit var appId: String
        private lateinit var appVersion: String


        fun setUserId(value: String) {
            userId = value
        }

        fun getUserId(): String = userId

        fun setBizType(value: String) {
            bizType = value
        }

        fun getBizType(): String = bizType

        fun setToken(value: String) {
            token = value
        }

        fun getToken(): String = token

        fun setAppId(value: String) {
            appId = value
        }

        fun getAppId(): String = appId

        fun setAppVersion(value: String) {
            appVersion = value
        }

        fun getAppVersion(): String = appVersion
    }

    fun setBaseUrl(url: String) {
        baseUrl = url
        // The push server's address can be set in the preferences, as grape_setting's others are.
        PreferenceStore.getValue("grape_setting", "push_server_url")?.toString()?.ifEmpty { null }?.let { baseUrl = it }
    }

    fun getDeviceUrl(): String {
        return "${baseUrl}report/device"
    }

    fun getBindUrl(): String {
        return "${baseUrl}report/device/bind"
    }

    fun getUnbindUrl(): String {
        return "${baseUrl}report/device/unbind"
    }

    fun getEventUrl(): String {
        return "${baseUrl}report/message/event"
    }

    fun setAndroidId(id: String) {
        androidId = id
    }

    fun getAndroidId(): String {
        return androidId
    }

    /**
     * Reads the system ID only while the stored value is blank, so an ID given earlier through
     * setAndroidId is kept.
     */
    fun initAndroidId(context: Context) {
        if (androidId.isBlank()) {
            androidId =
                Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    fun initUrls() {
        deviceUrl = "${baseUrl}report/device"
        bindUrl = "${baseUrl}report/device/bind"
        eventUrl = "${baseUrl}report/message/event"
        unbindUrl = "${baseUrl}report/device/unbind"
    }
}
