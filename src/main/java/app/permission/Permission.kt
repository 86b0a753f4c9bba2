package app.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.runOnMain

/**
 * A group of runtime permissions asked for together. The page activities hand the system's answer
 * on as the local broadcast [ACTION], which the request waits for.
 */
abstract class Permission(val name: String, vararg val permissions: String) {

    fun isGranted(context: Context): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for the permissions that are not granted yet and calls back with true once all are.
     * When refused and [showDialog] is set, a dialog offers the app's settings page. Asks and
     * calls back on the main thread, whichever thread asks.
     */
    fun requestPermission(activity: Activity, showDialog: Boolean, callback: (Boolean) -> Unit) = runOnMain {
        if (isGranted(activity)) {
            callback(true)
            return@runOnMain
        }
        val requestCode = REQUEST_CODE + (++requests and 0xff)
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra("request_code", -1) != requestCode) return
                broadcasts.unregisterReceiver(this)
                val grants = intent.getIntArrayExtra("result_grants") ?: IntArray(0)
                val granted = grants.isNotEmpty() && grants.all { it == PackageManager.PERMISSION_GRANTED }
                if (!granted && showDialog) showSettingDialog(activity)
                callback(granted)
            }
        }, IntentFilter(ACTION))
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun request(activity: Activity, showDialog: Boolean = false, callback: (Boolean) -> Unit) =
        requestPermission(activity, showDialog, callback)

    private fun showSettingDialog(activity: Activity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("权限申请")
            .setMessage("${name}权限已被拒绝，请前往设置中开启")
            .setNegativeButton("取消", null)
            .setPositiveButton("去设置") { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                )
            }
            .show()
    }

    companion object {
        const val ACTION = "com.ixmeto.action.localBoradcast.requestPermission"
        private const val REQUEST_CODE = 0x3a00
        private var requests = 0
    }
}
