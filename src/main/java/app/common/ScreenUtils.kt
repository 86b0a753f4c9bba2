/*
 * Reads density and screen size from the context's display metrics, giving width and height in px
 * or in dp.
 */
package app.common

import android.content.Context

object ScreenUtils {
    // 获取屏幕密度
    @JvmStatic
    fun getDensity(context: Context): Float {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.density
    }

    // 获取屏幕高度(dp)
    @JvmStatic
    fun getScreenHeightDp(context: Context): Int {
        // The dp sizes truncate rather than round: 1080 px at density 2.75 is 392.7, reported as
        // 392.
        return (getScreenHeightPx(context) / getDensity(context)).toInt()
    }

    // 获取屏幕高度
    @JvmStatic
    fun getScreenHeightPx(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.heightPixels
    }

    // 获取屏幕宽度(dp)
    @JvmStatic
    fun getScreenWidthDp(context: Context): Int {
        return (getScreenWidthPx(context) / getDensity(context)).toInt()
    }

    // 获取屏幕宽度
    @JvmStatic
    fun getScreenWidthPx(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.widthPixels
    }
}
