/*
 * Text color per log level; LogTabView maps an entry's level string onto these, defaulting to LOG.
 */
package app.debug

import android.graphics.Color

enum class LogLevel(val color: Int) {
    DEBUG(Color.parseColor("#FFC300")),
    LOG(Color.parseColor("#191919")),
    INFO(Color.parseColor("#6467f0")),
    WARN(Color.parseColor("#FA9D3B")),
    ERROR(Color.parseColor("#FA5151"))
}
