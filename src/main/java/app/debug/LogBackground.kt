/*
 * Row background colors: tinted for warnings and errors, plain white for every other level.
 */
package app.debug

import android.graphics.Color

enum class LogBackground(val color: Int) {
    WARN(Color.parseColor("#FFF3CC")),
    ERROR(Color.parseColor("#FEDCDC")),
    NORMAL(Color.WHITE)
}
