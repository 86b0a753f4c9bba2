/*
 * Loads the URL with its headers into the DSWebView when invoked. Any URL that is not javascript:,
 * including a null url, first resets the view's pending callbacks to an empty list.
 */
package com.ixmeto.library.container

class LoadUrlTask(val url: String?, val webView: DSWebView, val headers: Map<String, String>) :
    () -> Unit {
    override operator fun invoke() {
        loadUrl()
    }

    fun loadUrl() {
        if (url?.startsWith("javascript:") == true) {
            DSWebView.loadUrlWithHeaders(webView, url, headers)
        } else {
            DSWebView.resetPendingCallbacks(
                webView,
                ArrayList()
            )
            DSWebView.loadUrlWithHeaders(webView, url, headers)
        }
    }
}
