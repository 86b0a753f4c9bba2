/*
 * Four log severities, debug, info, warn and error, used to tag entries.
 */
package app.common

enum class LogLevel {
    D, I, W, E
}
