package app.common

class LogEntry(
    val log: String,
    val type: LogLevel,
    val time: String
) {

    override fun toString(): String {
        return "\n$time:[$type] $log"
    }

}
