/*
 * Reads this app's own package details and process information from the Android framework, and
 * each lookup stands alone. The package lookups ask PackageManager about the current package and
 * turn a NameNotFoundException into a neutral default: an empty string for names and 0 for the
 * version code. getProcessName matches the current pid against the running processes, and
 * isDebuggable reads the debuggable flag from the application held by AppInitializer.
 */
package app.common

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import app.webinit.AppInitializer

object AppInfo {

    @JvmStatic
    fun getAppName(context: Context): String{
        val packageManager: PackageManager = context.packageManager
        var applicationName = ""
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // Only NameNotFoundException is caught, so a null applicationInfo throws out of the
            // method through `!!` instead of returning an empty name.
            applicationName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
        } catch (ex: PackageManager.NameNotFoundException) {
            // unknown package: fall back to an empty name
        }
        return applicationName
    }

    @JvmStatic
    fun getVersionCode(context: Context): Long {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // Android 9.0 PackageInfo.versionCode被废弃了
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return 0
    }

    @JvmStatic
    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // A package without a versionName gives an empty string, the same as an unknown
            // package.
            return packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return ""
    }

    fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If no entry matches this pid, the loop ends and an empty string is returned.
        for(processInfo in activityManager.runningAppProcesses){
            if(processInfo.pid == pid){
                return processInfo.processName
            }
        }
        return ""
    }


    fun isDebuggable():Boolean{
        return try {
            val app = AppInitializer.application
            // The infix `and` binds tighter than `!=`, so this tests whether the FLAG_DEBUGGABLE
            // bit is set in flags. Any exception while reading the application gives false.
            0 != app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        } catch (e: Exception) {
            false
        }
    }

}
