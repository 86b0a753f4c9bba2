/*
 * Converts between dp and px using the display density from ScreenUtils, rounding to the nearest
 * integer.
 */
package app.common

import android.content.Context

object DimensionUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        val density = ScreenUtils.getDensity(context)
        // Adding 0.5 before truncating rounds the result: density 2.75 and 10 dp give 27.5 + 0.5 =
        // 28 px.
        return (density * dp + 0.5f).toInt()
    }

    fun Int.pxToDpWith(context: Context): Int {
        return pxToDp(context, this)
    }

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int {
        val density = ScreenUtils.getDensity(context)
        return (px / density + 0.5f).toInt()
    }
}
