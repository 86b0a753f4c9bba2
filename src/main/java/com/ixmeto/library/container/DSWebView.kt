package com.ixmeto.library.container

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.Logger2
import app.common.runOnMain
import app.jsbridge2.JsMessage
import app.web.plugin.PluginHost
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.smtt.sdk.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JS bridge. A page calls `window._dsbridge.call("namespace.method", args)`, where args is
 * the JSON `{"data": "<the parameters as JSON>", "_dscbstub": "<a global callback's name>"}`;
 * the bridge calls the plug-in registered under the namespace with the parameters as a
 * [JsonObject] and a [Callback], and hands the callback's result to the page's function as JSON
 * text. [callHandler] calls a page function with arguments.
 */
open class DSWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private val plugins = HashMap<String, Any>()

    /**
     * The callbacks the current page still waits for; a new page drops them.
     */
    private var pendingCallbacks = ArrayList<String>()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databasePath = WebCacheDirProvider(this)()
        addJavascriptInterface(JsInterfaceProvider(this)(), BRIDGE_NAME)
    }

    fun registerPlugin(plugin: Any, namespace: String) {
        plugins[namespace] = plugin
    }

    /**
     * Plug-ins attach to the page through their host; the subclasses add what they need.
     */
    open fun attachPlugin(provider: PluginHost) {}

    protected open fun onDetach() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDetach()
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        runOnMain(LoadUrlTask(url, this, additionalHttpHeaders ?: HashMap()))
    }

    // Loads directly, not through the two-argument form that subclasses route to their own loading.
    override fun loadUrl(url: String?) = runOnMain(LoadUrlTask(url, this, HashMap()))

    /**
     * Calls the page's function [method] with [args], each handed over as JSON.
     */
    fun callHandler(method: String, args: Array<out Any?>?) {
        val list = JSONArray(args?.map { JSONObject.wrap(it) } ?: emptyList<Any>()).toString()
        evaluate("$method(${list.substring(1, list.length - 1)})")
    }

    /**
     * A new page starts with no callbacks pending.
     */
    fun resetState() = resetPendingCallbacks(this, ArrayList())

    fun callScript(method: String, args: Array<out Any?>?) = callHandler(method, args)

    fun callFunction(method: String, args: Array<out Any?>?) = callHandler(method, args)

    private fun evaluate(script: String) = runOnMain { evaluateJavascript(script, null) }

    inner class InnerJavascriptInterface {
        /**
         * A page's call: finds the plug-in method and calls it on the thread the call arrives on,
         * the WebView's bridge thread (plug-ins post their view work to the main thread); a call
         * that names no registered method answers an error to the page.
         */
        @JavascriptInterface
        fun call(methodName: String, args: String?) {
            val message = JsMessage(methodName, args ?: "{}")
            val stub = message.stubGuid
            if (stub.isNotEmpty()) synchronized(pendingCallbacks) { pendingCallbacks.add(stub) }
            val callback = Callback<Any?> { result -> answer(stub, result) }
            val namespace = methodName.substringBeforeLast('.', "")
            val name = methodName.substringAfterLast('.')
            val plugin = plugins[namespace]
            val method = plugin?.javaClass?.methods?.firstOrNull {
                it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
            }
            if (method == null) {
                Logger2.error("JS bridge: no method $methodName")
                answer(stub, mapOf("code" to -1, "flag" to "fail", "msg" to "$methodName not found"))
                return
            }
            val params = JsonParser.parseString(message.dataFromH5.toString()).asJsonObject
            try {
                if (method.parameterTypes.size == 1) method.invoke(plugin, callback)
                else method.invoke(plugin, params, callback)
            } catch (e: Exception) {
                Logger2.error("JS bridge: $methodName failed: ${e.cause ?: e}")
            }
        }
    }

    private fun answer(stub: String, result: Any?) {
        if (stub.isEmpty()) return
        synchronized(pendingCallbacks) { if (!pendingCallbacks.remove(stub)) return }
        evaluate("$stub(${JSONObject.quote(Gson().toJson(result))})")
    }

    companion object {
        const val BRIDGE_NAME = "_dsbridge"

        fun loadUrlWithHeaders(webView: DSWebView, url: String?, headers: Map<String, String>) {
            webView.superLoadUrl(url, headers)
        }

        fun resetPendingCallbacks(webView: DSWebView, callbacks: ArrayList<String>) {
            synchronized(webView.pendingCallbacks) { webView.pendingCallbacks = callbacks }
        }
    }

    private fun superLoadUrl(url: String?, headers: Map<String, String>) = super.loadUrl(url, headers)
}
