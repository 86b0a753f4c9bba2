package common

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat

/**
 * The status bar's height and the window's top and bottom safe insets. The height comes from the
 * system's dimension; the insets are taken once, from the first view set up, and kept.
 */
object StatusBarHelper {
    private var topSafeHeight = -1
    private var bottomSafeHeight = -1

    fun setup(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            if (topSafeHeight < 0) {
                topSafeHeight = insets.systemWindowInsetTop
                bottomSafeHeight = insets.systemWindowInsetBottom
            }
            insets
        }
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun getTopSafeHeight(context: Context) =
        if (topSafeHeight >= 0) topSafeHeight else getStatusBarHeight(context)

    fun getBottomSafeHeight() = maxOf(bottomSafeHeight, 0)
}

fun Context.getStatusBarHeight() = StatusBarHelper.getStatusBarHeight(this)

fun getTopSafeHeight(activity: Activity) = StatusBarHelper.getTopSafeHeight(activity)

fun getBottomSafeHeight(activity: Activity) = StatusBarHelper.getBottomSafeHeight()
