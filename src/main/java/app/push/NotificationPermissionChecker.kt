/*
 * Decides whether the app may post notifications by reading the post-notification op code from
 * AppOpsManager through reflection and asking checkOpNoThrow about this app's uid and package. A
 * null context counts as disabled.
 */
package app.push

import android.app.AppOpsManager
import android.content.Context
import java.lang.reflect.Field

object NotificationPermissionChecker {
    // Checks the post-notification app-op via reflection; reports enabled when the lookup fails.
    fun isNotificationEnabled(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val applicationInfo = context.getApplicationInfo()
        val packageName: String = context.getApplicationContext().getPackageName()
        val uid = applicationInfo.uid
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.getName())
            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow",
                Integer.TYPE, Integer.TYPE, String::class.java
            )
            val opPostNotificationValue: Field =
                appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // For a static field the argument to get is ignored; the Int read here is the op code
            // passed to checkOpNoThrow.
            val value = opPostNotificationValue.get(Integer.TYPE) as Int
            // Only MODE_ALLOWED counts as enabled; any other returned mode means disabled.
            return checkOpNoThrowMethod.invoke(
                appOpsManager,
                value,
                uid,
                packageName
            ) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }
}
