/*
 * Writes tracking log entries to a file in the configured log directory and hands full or leftover
 * files to TrackingUploader. record builds a LogEntry and sends it on a channel from a new
 * coroutine, and one coroutine started when the object is first used takes entries from that
 * channel and appends them one at a time. init must run first: until it sets enabled, record,
 * upload and setUserId return early and uploadUrl is null. In the main process, init also starts
 * cleanAndUpload.
 */
package tracking

import android.util.Log
import app.common.PreferenceStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import java.io.File

object XsTrackingLog {
    private var enabled = false
    /**
     * With RENDEZVOUS capacity each send suspends until the consumer takes the entry, so the
     * coroutines launched by record wait, not their callers.
     */
    private val logChannel = Channel<LogEntry>(capacity = Channel.RENDEZVOUS)

    init {
        // This consumer starts before init, but it reads the lateinit fields only when an entry
        // arrives, and entries are sent only after init has set them.
        TrackingScopes.newScope().launch {
            logChannel.consumeEach { logEntry ->
                appendLogToFile(logEntry)
            }
        }
    }

    private lateinit var logConfig: TrackingConfig
    private lateinit var logFile: File

    /**
     * 追加日志到文件，文件大于指定值时先重命名文件并且进行上传
     */
    private fun appendLogToFile(logEntry: LogEntry) {
        try {
            if (!this.logConfig.logDir.exists()) this.logConfig.logDir.mkdirs()
            if (this.logFile.exists()) {
                val fileSize = this.logFile.length()
                // If the file is over maxSize it is moved into uploadDir under a timestamped name
                // and queued, so the new entry starts a new file. For example, with a maxSize of
                // 1000, a 1001-byte file is moved first.
                if (fileSize > this.logConfig.maxSize) {
                    val uploadDir = this.logConfig.uploadDir
                    uploadDir.mkdirs()
                    val file = File(
                        uploadDir,
                        "temp_log_${System.currentTimeMillis()}.txt"
                    )
                    this.logFile.renameTo(file)
                    TrackingUploader.enqueueUpload(file)
                }
            }
            if (!this.logFile.exists()) this.logFile.createNewFile()
            this.logFile.appendText("${logEntry}\n")
        } catch (e: Throwable) {
            Log.e("XsTrackingLog", "appendLogToFile $e")
        }
    }

    /**
     * 删除文件大于 5M 的历史日志，并且进行上传
     */
    fun cleanAndUpload() {
        try {
            Log.d("XsTrackingLog", "cleanAndUpload")
            TrackingScopes.newScope().launch {
                // walk() also descends into subdirectories, and any file over 5,243,904 bytes (5
                // MiB plus 1 KiB) is deleted rather than uploaded.
                this@XsTrackingLog.logConfig.logDir.walk()
                    .filter { file ->
                        file.isFile && file.length() > 1024 * 1024 * 5 + 1024
                    }
                    .forEach { file ->
                        file.delete()
                    }
                // This runs inside the coroutine, so it starts only after the deletions above.
                upload()
            }
        } catch (e: Throwable) {
            Log.e("XsTrackingLog", "cleanAndUpload $e")
        }
    }

    val uploadUrl: String?
        get() {
            if (!this.enabled) return null
            // The tracking server's address can be set in the preferences, as grape_setting's others are.
            PreferenceStore.getValue("grape_setting", "tracking_url")?.toString()?.ifEmpty { null }?.let { return it }
            return if (this.logConfig.isEnabled) "https://tracking-main.example/api/upload/track"
            else "https://tracking-alt.example/api/upload/track"
        }

    fun init(logConfig: TrackingConfig) {
        // A second call is ignored, so the first config stays in use.
        if (this.enabled) return
        this.logConfig = logConfig
        val logDir = this.logConfig.logDir
        if (!logDir.exists()) logDir.mkdirs()
        this.logFile = this.logConfig.logFile
        if (ProcessUtils.isMainProcess(this@XsTrackingLog.logConfig.context)) {
            cleanAndUpload()
        }
        this.enabled = true
    }

    /**
     * 记录日志
     *
     * @param tag 维度，用于大分类统计
     * @param message 记录的文本信息
     * @param logLevel 日志级别
     * @param source 来源应用
     * @param detail 用户 id
     */
    fun record(
        tag: String,
        message: String,
        logLevel: LogLevel = LogLevel.DEBUG,
        source: String? = null,
        detail: String? = null
    ) {
        if (!this.enabled) return
        // Missing source or detail is filled in from the config at call time, so setUserId changes
        // only entries recorded after it.
        val logEntry = LogEntry(
            tag = tag,
            message = message,
            source = source ?: this.logConfig.appName,
            detail = detail ?: this.logConfig.eventId,

            logLevel = logLevel,
            production = this.logConfig.isEnabled
        )
        // A new scope is used for each entry, so the order in which entries reach the file depends
        // on when each coroutine runs.
        TrackingScopes.newScope().launch {
            this@XsTrackingLog.logChannel.send(logEntry)
        }
    }

    /**
     * 将日志目录中的文件移到上传目录，并上传上传目录中的文件
     */
    fun upload() {
        if (!this.enabled) return
        try {
            Log.d("XsTrackingLog", "upload")
            val uploadDir = this.logConfig.uploadDir
            uploadDir.mkdirs()
            this.logConfig.logDir.listFiles()?.forEachIndexed { index, file ->
                if (isUploadableLogFile(file)) {
                    // The index keeps names distinct when several files are moved in the same
                    // millisecond.
                    file.renameTo(
                        File(
                            uploadDir,
                            "temp_log_${System.currentTimeMillis()}_$index.txt"
                        )
                    )
                }
            }
            // This pass queues every non-empty file in uploadDir, including ones moved here
            // earlier by rotation.
            uploadDir.listFiles()?.forEach { file ->
                if (isUploadableLogFile(file)) {
                    TrackingUploader.enqueueUpload(file)
                }
            }
        } catch (e: Throwable) {
            Log.d("XsTrackingLog", "upload $e")
        }
    }

    /**
     * Log files are the regular, non-empty files: the upload directory itself is left alone.
     */
    private fun isUploadableLogFile(file: File) = file.isNonEmptyFile

    fun setUserId(userId: String?) {
        if (!this.enabled) return
        // This writes to the shared config, which record reads when detail is null.
        this.logConfig.eventId = userId
    }
}

/**
 * Callers name the tracking log TrackingLog.
 */
typealias TrackingLog = XsTrackingLog
