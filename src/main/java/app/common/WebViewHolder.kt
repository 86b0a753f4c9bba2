/*
 * Pairs a pooled XsWebView with its in-use flag. toString shows only the WebView.
 */
package app.common

import com.ixmeto.library.container.XsWebView

class WebViewHolder(
    val webView : XsWebView,
    var isInUse : Boolean
) {
    override fun toString(): String {
        return webView.toString()
    }
}
