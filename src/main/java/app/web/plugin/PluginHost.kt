/*
 * Supplies a plug-in with the WebView and activity it attaches to.
 */
package app.web.plugin

import com.ixmeto.library.container.XsWebView
import app.base.BaseActivity

interface PluginHost {

    fun getWebView(): XsWebView

    fun getActivity(): BaseActivity
}
