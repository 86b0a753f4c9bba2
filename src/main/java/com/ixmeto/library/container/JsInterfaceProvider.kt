/*
 * Creates a new InnerJavascriptInterface bound to the given web view on each call.
 */
package com.ixmeto.library.container

class JsInterfaceProvider(val webView: DSWebView) : () -> DSWebView.InnerJavascriptInterface {
    override operator fun invoke(): DSWebView.InnerJavascriptInterface =
        webView.InnerJavascriptInterface()
}
