/*
 * Writes messages to Logcat and also sends warnings and errors to a tracking log and to a per-day
 * file on disk. File entries go through a channel, and one coroutine started when the object is
 * initialised drains it, appending each entry to LOG_ROOT_DIR/<date>/offline_module_log.txt. The
 * top-level info, debug, error and log functions forward to the object's methods.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import tracking.XsTrackingLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object Logger {
    private const val TAG = "offline_module"
    private const val MAX_LOG_SIZE = 3 * 1024 * 1024 // 3MB

    /**
     * Default rendezvous channel: each send suspends until the consumer takes the entry, so
     * appendLog sends from a launched coroutine and never blocks the caller.
     */
    private val logChannel = Channel<Pair<String, String>>()

    /**
     * Supplies only the root directory and file name; appendLogToFile builds the real path under a
     * date folder.
     */
    private var logFile: File

    init {
        val appDir = File(LOG_ROOT_DIR)
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        logFile = File(appDir, "offline_module_log.txt")

        ioScope().launch {
            logChannel.consumeEach { (logEntry, currentDate) ->
                appendLogToFile(currentDate, logEntry)
            }
        }
    }

    /**
     * When the day's file grows past MAX_LOG_SIZE, the first 5000 lines are skipped while the rest
     * is copied into temp_log.txt, which is then renamed over it before the new entry is added.
     * Any exception goes only to Logcat, so file errors never reach callers.
     */
    private fun appendLogToFile(currentDate: String, logEntry: String) {
        try {
            val dateFolder = File(logFile.parentFile, currentDate)
            if (!dateFolder.exists()) {
                dateFolder.mkdirs()
            }
            // This local shadows the field with the dated path, and the field keeps the root-level
            // location.
            val logFile = File(dateFolder, logFile.name)
            if (!logFile.exists()) {
                logFile.createNewFile()
            }

            if (logFile.length() > MAX_LOG_SIZE) {
                val tempFile = File(dateFolder, "temp_log.txt")
                tempFile.createNewFile()
                logFile.bufferedReader().use { reader ->
                    tempFile.bufferedWriter().use { writer ->
                        repeat(5000) {
                            reader.readLine() ?: return@use
                        }
                        while (true) {
                            val line = reader.readLine() ?: break
                            writer.write(line + "\n")
                        }
                    }
                }
                tempFile.renameTo(logFile)
            }

            logFile.appendText(logEntry + "\n")
        } catch (e: Exception) {
            Log.e(TAG, "Error writing log to file: ${e.message}")
        }
    }

    /**
     * Queues an entry for today's file; the consumer started in init writes entries in order.
     */
    private fun appendLog(tag: String, message: String) {
        val logEntry = "${Date()} $tag: $message"
        // The date is taken at call time, so an entry queued just before midnight is still written
        // under the day it was logged.
        val date = currentDate()
        ioScope().launch { logChannel.send(logEntry to date) }
    }

    /**
     * SimpleDateFormat is not thread-safe, so a new instance per call avoids sharing one between
     * caller threads.
     */
    private fun currentDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(Date())
    }

    @JvmStatic
    fun d(tag: String, message: String?) {
        message?.let {
            Log.d("[$TAG][${Thread.currentThread().name}]@$tag", it)
        }
    }

    @JvmStatic
    fun w(tag: String, message: String?) {
        message?.let {
            Log.w("[$TAG][${Thread.currentThread().name}]@$tag", it)
            XsTrackingLog.record(
                "[$TAG][${Thread.currentThread().name}]@$tag", it
            )
            appendLog("[${Thread.currentThread().name}]@$tag", it)
        }
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        message?.let {
            Log.e("[$TAG][${Thread.currentThread().name}]@$tag", it)
            XsTrackingLog.record(
                "[$TAG][${Thread.currentThread().name}]@$tag", it
            )
            appendLog("[${Thread.currentThread().name}]@$tag", it)
        }
    }

}

fun info(tag: String, msg: String?) {
    Logger.d(tag, msg)
}

/**
 * Routes to Logger.w, so debug output is written at warning level.
 */
fun debug(tag: String, msg: String?) {
    Logger.w(tag, msg)
}

/**
 * This overload takes two arguments, so a one-argument error(...) call in this package still
 * resolves to Kotlin's standard error, which throws.
 */
fun error(tag: String, msg: String?) {
    Logger.e(tag, msg)
}

fun log(tag: String, msg: String?) {
    Logger.w(tag, msg)
}
