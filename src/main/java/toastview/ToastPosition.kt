package toastview

/**
 * Where a toast stands on the page.
 */
enum class ToastPosition {
    TOP, CENTER, BOTTOM
}
