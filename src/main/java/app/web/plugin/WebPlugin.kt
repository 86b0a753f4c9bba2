/*
 * Sets the contract for a WebView plug-in: a registration name plus bind, attach, unbind,
 * activity-result, URL-change, stop and destroy callbacks.
 */
package app.web.plugin

import android.content.Intent

/**
 * 插件接口。
 */
interface WebPlugin {

    /**
     * 插件的名字，注册到 WebView 时使用。
     */
    fun getName(): String

    fun onBind(api: PluginHost)

    fun onAttach(api: PluginHost)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun onPageUrlChanged(url: String)

    fun onDestroy()

    fun onStop()

    fun onUnbind(api: PluginHost)
}
