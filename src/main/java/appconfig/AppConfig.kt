/*
 * Holds app-wide settings in one singleton: display and debug-button values with preset defaults,
 * a device ID read from Android secure settings, and two debug switches kept in PreferenceStore.
 * The switches are read from the store on every access and written by saveDebugFlags, so a save
 * shows up on the next read.
 */
package appconfig

import android.provider.Settings
import app.common.PreferenceStore
import app.webinit.AppInitializer

/**
 * 应用配置管理
 */
object AppConfig {

    var forceDebug: Boolean = false
    private var appVersion: String = ""
    private var deviceId: String = ""
    var toolbarColor: String = "#FFFFFF"
        private set

    var accentColor: String = "#17ac1a"
        private set

    private var cachedUrl: String = ""

    private var cachedToken: String = ""

    var screenBrightness: Float = -1f
    var accentColor2: Int = -1
    var screenHeight: Int = -1

    /** The debug button's last position; -1 means none saved. */
    var buttonX: Int = -1
    var buttonY: Int = -1

    /**
     * Reads "android_id" through AppInitializer's context and returns an empty string when the
     * lookup yields null.
     */
    fun getDeviceId(): String =
        Settings.Secure.getString(AppInitializer.getContext().contentResolver, "android_id") ?: ""

    /**
     * This reads the store on every access rather than caching, so it reflects the latest
     * saveDebugFlags call.
     */
    val isDebugMode: Boolean
        get() = PreferenceStore.getBoolean("key_debug",  false)

    /** 是否为开发者模式 */
    val isDebugDeveloper: Boolean
        get() = PreferenceStore.getBoolean("key_debug_developer",false)

    /**
     * 保存调试/开发者模式开关
     */
    fun saveDebugFlags(debug: Boolean, developer: Boolean) {
        PreferenceStore.putBoolean("key_debug", debug)
        PreferenceStore.putBoolean("key_debug_developer", developer)
    }
}
