/*
 * Log severities, each carrying the label written into LogEntry text.
 */
package tracking

enum class LogLevel(val label: String) {
    DEBUG("Debug"),
    INFO("Info"),
    WARNING("Warn"),
    ERROR("Error");
}
