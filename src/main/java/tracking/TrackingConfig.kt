/*
 * Holds tracking settings, where only eventId can change after creation. Instances come only from
 * Builder. Its build method derives the log directory, an upload subdirectory and a log file from
 * the application's files directory.
 */
package tracking

import android.content.Context
import java.io.File

class TrackingConfig private constructor(
    val context: Context,
    val logDir: File,
    val logFile: File,
    val uploadDir: File,
    val maxSize: Long,
    val appName: String?,
    var eventId: String?,
    val isEnabled: Boolean,
) {
    companion object {
    }

    class Builder internal constructor(private val context: Context) {
        private var maxSize = 3 * 1024 * 1024L
        private var appName: String? = null
        private var eventId: String? = null
        private var enabled = true
        /**
         * Caps the requested size at 5 MiB. For example, 8 MiB becomes 5 MiB, while smaller
         * values, including zero or negative ones, pass unchanged.
         */
        fun setMaxSize(size: Long) = apply { maxSize = minOf(size, 5 * 1024 * 1024L) }
        fun setAppName(appName: String) = apply { this.appName = appName }
        fun setEventId(eventId: String) = apply { this.eventId = eventId }
        fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }

        fun build(): TrackingConfig {
            val logDir = File(context.applicationContext.filesDir, "xs_tracking_log")
            val uploadDir = File(logDir.absolutePath, "upload")
            // Names the file after the current process name, so different processes get different
            // files. The name tracking.txt is used only when no process name can be found.
            val logFile = File(
                logDir.absolutePath,
                "${ProcessUtils.getCurrentProcessName(context) ?: "tracking.txt"}"
            )
            // Stores the application context rather than the context passed to the Builder.
            return TrackingConfig(
                context.applicationContext,
                logDir,
                logFile,
                uploadDir,
                maxSize,
                appName,
                eventId,
                enabled
            )
        }
    }
}
