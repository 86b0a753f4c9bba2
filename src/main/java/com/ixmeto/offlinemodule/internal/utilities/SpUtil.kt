/*
 * Reads and writes settings in two SharedPreferences files: the module's own file holds the last
 * version, and a shared file holds settings whose keys carry the "grape_setting." prefix. Both
 * files are opened when the object is first used, so applicationContext must be set before then.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.content.Context
import android.content.SharedPreferences
import com.ixmeto.offlinemodule.internal.applicationContext

object SpUtil {
    var lastVersion: String?
        get() = getString(MODULE_KEY_LAST_VERSION)
        set(value) = setString(MODULE_KEY_LAST_VERSION, value)

    val grapeAgreement: Boolean
        get() {
            // This key is read without the settings prefix.
            return grapeSp.getBoolean("key_agreement", false)
        }

    val grapeEnv: String
        get() {
            return getGrapeStringSetting(GRAPE_KEY_GLOBAL_ENV) ?: "prod"
        }

    fun getGrayPayload(moduleId: String): String? {
        // The per-module value is tried first, then the global one: moduleId "home" reads
        // "grape_setting.home_gray", then "grape_setting.global_gray".
        return getGrapeStringSetting("${moduleId}_gray") ?: getGrapeStringSetting(
            GRAPE_KEY_GLOBAL_GRAY
        )
    }

    fun getGrapeStringSetting(key: String, defaultValue: String? = null): String? {
        return getString(GRAPE_KEY_PREFIX + key, defaultValue, grapeSp)
    }

    // region const
    private const val GRAPE_KEY_PREFIX = "grape_setting."
    private const val GRAPE_KEY_GLOBAL_GRAY = "global_gray"
    private const val GRAPE_KEY_GLOBAL_ENV = "global_env"
    private const val MODULE_KEY_LAST_VERSION = "last_version"
    private val moduleSp =
        applicationContext.getSharedPreferences("offline_module_preference", Context.MODE_PRIVATE)
    private var grapeSp =
        applicationContext.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
    // endregion

    private fun getString(
        key: String,
        defaultValue: String? = null,
        sp: SharedPreferences = moduleSp
    ) = sp.getString(key, defaultValue)

    private fun setString(key: String, value: String?, sp: SharedPreferences = moduleSp) {
        // apply writes to disk asynchronously, and a null value removes the key.
        sp.edit().putString(key, value).apply()
    }
}
