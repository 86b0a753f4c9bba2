/*
 * One stored log line holding its message, level and formatted time; message and level simply
 * alias log and type.
 */
package app.common

class LogEntry(
    val log: String,
    val type: LogLevel,
    val time: String
) {

    val message: String get() = log

    val level: LogLevel get() = type

    override fun toString(): String {
        return "\n$time:[$type] $log"
    }

}
