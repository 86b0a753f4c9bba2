/*
 * Sends push messages to Logcat at error or debug level under one shared tag.
 */
package app.push

import android.util.Log

object PushLog {
    const val TAG: String = "XS_PUSH_TAG"

    @JvmStatic
    fun logError(message: String) {
        Log.e(TAG, message)
    }

    fun logDebug(message: String) {
        Log.d(TAG, message)
    }
}
