/*
 * Logs to Android logcat and keeps an in-memory history of recent entries. Each level method first
 * calls append, which forwards the message to XsTrackingLog and the optional listener and then
 * stores a timestamped LogEntry. The level method then writes the message to logcat. Messages
 * containing XSDebugApi are tracked and sent to the listener but never stored, and they reach
 * logcat only when the app is debuggable. getLogs filters the stored history, and readSystemLogs
 * dumps the device logcat into entries.
 */
package app.common

import android.text.TextUtils
import android.util.Log
import tracking.XsTrackingLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

object Logger2 {
    private val logList: MutableList<LogEntry> = Collections.synchronizedList(ArrayList())
    internal var listener: ((String, LogLevel) -> Unit)? = null
    @JvmStatic
    @JvmOverloads
    fun debug(message: String, tag: String = "XsWebViewPlugin", record: Boolean = true) {
        append(message, LogLevel.D, record)
        if (AppInfo.isDebuggable().not() && message.contains("XSDebugApi")) return
        Log.d(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String, tag: String = "XsWebViewPlugin", record: Boolean = true) {
        append(message, LogLevel.E, record)
        if (AppInfo.isDebuggable().not() && message.contains("XSDebugApi")) return
        Log.e(tag, message)
    }

    @JvmStatic
    fun info(message: String, tag: String = "XsWebViewPlugin", record: Boolean = true) {
        append(message, LogLevel.I, record)
        if (AppInfo.isDebuggable().not() && message.contains("XSDebugApi")) return
        Log.i(tag, message)
    }

    @JvmStatic
    fun warn(message: String, tag: String = "XsWebViewPlugin", record: Boolean = true) {
        append(message, LogLevel.W, record)
        if (AppInfo.isDebuggable().not() && message.contains("XSDebugApi")) return
        Log.w(tag, message)
    }

    fun getLogs(filter: String = ""): MutableList<LogEntry> {
        // With no filter, the live synchronized list itself is returned, so callers iterating it
        // must synchronize on it. A filter gives a new list, matched case-insensitively against a
        // snapshot.
        if (TextUtils.isEmpty(filter)) return logList
        val list = ArrayList<LogEntry>()
        for (log in synchronized(logList) { logList.toList() }) {
            if (log.log.lowercase(Locale.ROOT).contains(filter.lowercase(Locale.ROOT))) {
                list.add(log)
            }
        }
        return list
    }

    /**
     * 获取系统日志
     */
    fun readSystemLogs(filter: String = ""): ArrayList<LogEntry> {
        return try {
            val logs = ArrayList<LogEntry>()
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime *:I")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String? = ""
            while (reader.readLine().also { line = it } != null) {
                // Each raw line is wrapped with level D and an empty time, since the logcat line
                // already carries its own.
                line?.let { logs.add(LogEntry(it, LogLevel.D, "")) }
            }
            if (TextUtils.isEmpty(filter)) return logs
            val list = ArrayList<LogEntry>()
            for (log in logs) {
                if (log.log.lowercase(Locale.ROOT).contains(filter.lowercase(Locale.ROOT))) {
                    list.add(log)
                }
            }
            list
        } catch (e: Exception) {
            error("System Log Error:$e")
            ArrayList<LogEntry>()
        }
    }

    fun getClassName(any: Any): String = any.javaClass.simpleName

    fun tagOf(any: Any): String = getClassName(any)

    fun log(message: String) = debug(message)

    fun trace(message: String) = debug(message)

    fun verbose(message: String) = debug(message)

    fun append(message: String, level: LogLevel, record: Boolean) {
        XsTrackingLog.record("Ark", message)
        listener?.invoke(message, level)
        if (message.contains("XSDebugApi")) return
        // Dropping the oldest entry once the list holds more than 1000 caps the history at 1001
        // entries.
        if (logList.size > 1000) logList.removeAt(0)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        logList.add(
            LogEntry(
                message,
                level,
                time
            )
        )
    }
}
