package jsapi.loading

/**
 * The kinds of styled toast that ToastManager shows; each draws its own mark.
 */
object ToastStyle {
    const val INFO = 1
    const val WARNING = 2
    const val ERROR = 3
    const val SUCCESS = 4
}
