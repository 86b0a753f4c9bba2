/*
 * Extends OfflineWebView with URL tracking, lifecycle forwarding to the page, and a list of
 * WebPlugin instances loaded through ServiceLoader. Construction throws unless AppInitializer
 * reports it is initialized, then registers callbacks that call the page's XSLifeApi handlers;
 * destroy blanks the view and unregisters them. Containers drive the plug-ins through the attach,
 * resume, pause, URL-change, stop and release hooks.
 */
package com.ixmeto.library.container

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import common.AppLifecycleManager
import app.common.JsonUtils
import app.common.Logger2
import app.common.ResultFactory
import android.text.TextUtils
import app.webinit.AppInitializer
import app.web.plugin.PluginHost
import app.web.plugin.WebPlugin
import java.util.ServiceLoader

/**
 * 将应用与页面的生命周期事件通知给H5，并记录首次加载的页面地址。
 */
open class XsWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : OfflineWebView(context, attrs) {
    /**
     * Both loadUrl overloads set curUrl to the requested URL, storing null as empty. initUrl keeps
     * the first non-empty one until clearContent empties it; loading A and then B leaves initUrl
     * at A and curUrl at B.
     */
    var curUrl = ""
        private set
    private var initUrl = ""

    private val lifecycleCallbacks: AppLifecycleManager.LifecycleCallback = object : AppLifecycleManager.LifecycleCallback() {
        override fun onAppForeground(activity: Activity) {
            callH5("XSLifeApi.onAppForeground")
        }

        // Page creation is not forwarded to the page.
        override fun onPageCreate(activity: Activity) {
        }

        override fun onPageDestroy(activity: Activity) {
            callH5("XSLifeApi.onPageDestroy")
        }

        override fun onPageResume(activity: Activity) {
            callH5("XSLifeApi.onPageResume")
        }

        override fun onAppBackground(activity: Activity) {
            callH5("XSLifeApi.onAppBackground")
        }

        override fun onPagePause(activity: Activity) {
            callH5("XSLifeApi.onPagePause")
        }
    }

    init {
        if (!AppInitializer.isInitialized) {
            throw Exception("XSWebSDK isn`t init, please invoke XSWebSDK.init() to init XSWebSDK")
        }
        // Registration is at application scope, so destroy must unregister this same callback
        // object.
        AppLifecycleManager.getInstance().register(context.applicationContext as Application, lifecycleCallbacks)
    }

    override fun destroy() {
        Logger2.warn(Logger2.tagOf(this) + " destroy " + this)
        releaseView()
        AppLifecycleManager.getInstance().unregister(context.applicationContext as Application, lifecycleCallbacks)
        super.destroy()
    }

    /**
     * The plug-ins listed in META-INF/services, attached to each container the page is bound to.
     */
    private val webPlugins = ServiceLoader.load(WebPlugin::class.java).toList()

    val userAgent: String get() = settings.userAgentString

    fun isX5() = x5WebViewExtension != null

    fun bindContainer(host: PluginHost) = attachPlugin(host)

    /**
     * The base attachment runs before any plug-in sees the host, and the plug-ins get onAttach in
     * list order.
     */
    override fun attachPlugin(provider: PluginHost) {
        super.attachPlugin(provider)
        webPlugins.forEach { it.onAttach(provider) }
    }

    /**
     * Container resume and pause map to the plug-ins' onBind and onUnbind.
     */
    fun onContainerResume(host: PluginHost) = webPlugins.forEach { it.onBind(host) }

    fun onContainerPause(host: PluginHost) = webPlugins.forEach { it.onUnbind(host) }

    fun onUrlLoaded(url: String) = webPlugins.forEach { it.onPageUrlChanged(url) }

    /** The page has stopped loading: the plug-ins may inject their scripts now. */
    fun onPageStopped() = webPlugins.forEach { it.onStop() }

    fun release() = webPlugins.forEach { it.onDestroy() }

    fun getInitUrl(): String {
        Logger2.debug(Logger2.tagOf(this) + " getInitUrl:" + initUrl)
        return initUrl
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        Logger2.debug(Logger2.tagOf(this) + " loadUrl:" + url)
        curUrl = url ?: ""
        if (TextUtils.isEmpty(initUrl)) initUrl = url ?: ""
        super.loadUrl(url, additionalHttpHeaders)
    }

    override fun loadUrl(url: String?) {
        Logger2.debug(Logger2.tagOf(this) + " loadUrl:" + url)
        curUrl = url ?: ""
        if (TextUtils.isEmpty(initUrl)) initUrl = url ?: ""
        super.loadUrl(url)
    }

    fun callH5(method: String, args: Array<Any?>? = arrayOf<Any?>(JsonUtils.toJson(ResultFactory.success(Unit)))) {
        callHandler(method, args)
    }

    /**
     * 清空历史记录并输出耗时
     */
    fun resetHistory() {
        val startTime = System.currentTimeMillis()
        clearHistory()
        Logger2.debug(Logger2.tagOf(this) + " doInit cast:" + (System.currentTimeMillis() - startTime))
    }

    fun clearContent() {
        initUrl = ""
        // Loads an empty HTML document to blank the page. initUrl is cleared first, so the next
        // loadUrl becomes the new first URL.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
    }

    /**
     * Runs from destroy ahead of super.destroy, so the view leaves its parent only after its
     * clients and history are cleared.
     */
    fun releaseView() {
        clearContent()
        setWebChromeClient(null)
        setWebViewClient(null)
        clearHistory()
        (parent as? ViewGroup)?.removeView(this)
    }
}
