/*
 * Holds one log record and renders it as a single bracketed text line. Equality and hashing cover
 * all seven properties, so two entries compare by value, including their timestamps.
 */
package tracking

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogEntry(
    var tag: String,
    var message: String?,
    var source: String?,
    var detail: String?,
    var time: Date = Date(),
    var logLevel: LogLevel = LogLevel.DEBUG,
    var production: Boolean = true
) {
    companion object {
    }

    override fun toString(): String {
        // Formats the time in the device's default locale, with milliseconds and a numeric zone
        // offset such as +0800.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.getDefault()).format(time)
        // The production flag picks which of two fixed strings fills the fifth bracket.
        val s = if (production) "alpha-node.example"
        else "beta-node.example"
        // Empty brackets keep field positions fixed. A null source or detail prints as the text
        // null, and tag and message share one bracket separated by a space.
        return "[$f] [${logLevel.label}] [13] [] [$s] [10.253.67.66] [$source] [] [] [$detail] [] [$tag $message] ## ''"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogEntry) return false

        if (tag != other.tag) return false
        if (message != other.message) return false
        if (source != other.source) return false
        if (detail != other.detail) return false
        if (time != other.time) return false
        if (logLevel != other.logLevel) return false
        return production == other.production
    }

    override fun hashCode(): Int {
        var result = tag.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (detail?.hashCode() ?: 0)
        result = 31 * result + time.hashCode()
        result = 31 * result + logLevel.hashCode()
        result = 31 * result + if (production) 1 else 0
        return result
    }
}
