/*
 * Forwards local broadcasts with the enable-debug action to the callback, passing the boolean
 * "enable" extra, which is false when the extra is absent.
 */
package com.ixmeto.library.container

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DebugReceiver(val callback: (enable: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if ("com.ixmeto.action.localBoradcast.enableDebug" == intent.action) {
            val enable = intent.getBooleanExtra("enable", false)
            callback(enable)
        }
    }
}
