package app.permission

import android.app.Activity

/**
 * Requests a [Permission] from an activity, as the plug-ins call it.
 */
object PermissionHelper {
    fun request(permission: Permission, activity: Activity, skipDialog: Boolean, callback: (Boolean) -> Unit) =
        permission.requestPermission(activity, !skipDialog, callback)

    fun requestPermission(permission: Permission, activity: Activity, showDialog: Boolean, callback: (Boolean) -> Unit) =
        permission.requestPermission(activity, showDialog, callback)
}
