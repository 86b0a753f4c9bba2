/*
 * Returns the path of the webcache folder under the app's internal files directory.
 */
package com.ixmeto.library.container

class WebCacheDirProvider(val webView: DSWebView) : () -> String {
    override operator fun invoke(): String = webView.context.filesDir.absolutePath + "/webcache"
}
