/*
 * Defines how a detected update is announced: dialog or broadcast.
 */
package app.dialog

enum class NotifyMode {
    DIALOG,
    BROADCAST
}
