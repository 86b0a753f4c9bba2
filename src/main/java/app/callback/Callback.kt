package app.callback

/**
 * Hands the result of a page's call to a plug-in back to the page.
 */
fun interface Callback<T> {
    fun onResult(result: T)

    operator fun invoke(result: T) = onResult(result)
}
