/*
 * Reads and writes strings in the SharedPreferences file named FlutterSharedPreferences; init must
 * run first, or every other call fails on an unset lateinit field.
 */
package app.push

import android.content.Context
import android.content.SharedPreferences

object PreferenceStore {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0)
        editor = sharedPreferences.edit()
    }

    fun putString(key: String, value: String?) {
        // commit writes synchronously and blocks the calling thread.
        editor.putString(key, value).commit()
    }
    fun getString(key: String): String? {
        // A missing key yields an empty string, not null.
        return sharedPreferences.getString(key, "")
    }
}
