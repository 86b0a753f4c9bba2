/*
 * Hosts a pooled XsWebView in a FrameLayout. initWebView stacks the toolbar, progress bar and page
 * in a vertical LinearLayout, lays the view's loadLayout over them, applies the constructor flags
 * and links a page controller, then posts the insertion of a status-bar strip at the top. onResume
 * and onPause are passed on to the view's plug-ins. reloadWebView tears the tree down and rebuilds
 * it with the same offline config and first URL. initWebView must run before any member that
 * touches xsWebView or llContainer.
 */
package com.ixmeto.library.container

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.base.BaseActivity
import app.jsbridge2.ContainerChromeClient as DefaultWebChromeClient
import app.jsbridge2.ContainerWebViewClient as DefaultWebViewClient
import com.gyf.immersionbar.ImmersionBar
import app.common.JsonUtils
import app.common.Logger2
import app.common.ResultFactory
import app.common.WebViewPool
import app.activity.ActivityDelegate
import app.activity.SimpleActivityDelegate
import app.web.plugin.PluginHost
import common.StatusBarHelper as StatusBarUtils

/**
 * The context must be a BaseActivity, because several members cast it to Activity or BaseActivity
 * and would throw ClassCastException otherwise.
 */
open class WebViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    val showToolbar: Boolean = false,
    val showLoading: Boolean = false,
    val showProgress: Boolean = false,
    val showStatusBar: Boolean = false,
    val forceDebug: Boolean = false
) : FrameLayout(context, attrs), PluginHost {

    lateinit var xsWebView: XsWebView
    private lateinit var llContainer: LinearLayout
    private lateinit var fakeStatusBar: RelativeLayout

    var pageController: ActivityDelegate? = null

    /**
     * When args is omitted, the default is built anew on each call: a one-element array holding
     * the JSON of a success result with no payload.
     */
    fun callH5(method: String, args: Array<Any?>? = arrayOf<Any?>(JsonUtils.toJson(ResultFactory.success(Unit)))) {
        xsWebView.callHandler(method, args)
    }

    fun postStatusBarSetup() {
        post {
            addStatusBarPadding()
        }
    }

    override fun getWebView(): XsWebView = xsWebView

    open fun createPageController(): ActivityDelegate {
        return SimpleActivityDelegate(context as BaseActivity).also {
            pageController = it
        }
    }

    open fun createWebView(): XsWebView {
        // The view is taken from WebViewPool and handed back in releaseViews, so both clients are
        // set again each time the container takes one.
        return WebViewPool.getWebView(context as Activity).also { wv ->
            wv.setWebViewClient(DefaultWebViewClient())
            wv.setWebChromeClient(DefaultWebChromeClient())
            Logger2.debug(Logger2.tagOf(this) + " WebView create:" + wv + " isX5:" + wv.isX5() + ",userAgent:" + wv.userAgent)
        }
    }

    override fun getActivity(): BaseActivity = context as BaseActivity

    /**
     * Undoes initWebView: the plug-ins get onDestroy before the view goes back to the pool, then
     * each child leaves the column and the column leaves this layout. fakeStatusBar is assigned
     * only once the posted status-bar setup has run, so calling this earlier throws
     * UninitializedPropertyAccessException.
     */
    fun releaseViews() {
        xsWebView.release()
        WebViewPool.recycle(xsWebView)
        llContainer.removeView(xsWebView.xsToolbar)
        llContainer.removeView(xsWebView)
        llContainer.removeView(fakeStatusBar)
        llContainer.removeView(xsWebView.webProgress)
        removeView(xsWebView.loadLayout)
        removeView(llContainer)
    }

    fun initWebView() {
        Logger2.info("初始化WebViewContainer")
        llContainer = LinearLayout(context)
        llContainer.orientation = LinearLayout.VERTICAL
        addView(llContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        xsWebView = createWebView()
        // From top to bottom the column holds the toolbar, the progress bar and the page; the
        // status-bar strip is later inserted above them at index 0.
        llContainer.addView(xsWebView.xsToolbar)
        llContainer.addView(xsWebView.webProgress)
        llContainer.addView(xsWebView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // loadLayout is added to the FrameLayout after llContainer, so it is drawn over the
        // toolbar and page instead of taking a row in the column.
        addView(xsWebView.loadLayout)
        configureWebView(xsWebView)

        val controller = createPageController()
        controller.container = this
        xsWebView.pageController = controller
        postStatusBarSetup()
    }

    fun configureWebView(webView: XsWebView) {
        Logger2.info("开始初始化WebView相关配置")
        webView.isInitLoading = true
        webView.showFullLoading = showLoading
        webView.showProgress = showProgress
        webView.isInitLoading = true
        webView.showToolbar = showToolbar
        webView.hideToolbarCompletely()
        webView.loadLayout.prepare()
        webView.bindContainer(this)
        // A page opened with debug forced shows its console whatever the app's setting.
        if (forceDebug) webView.showConsole()
        Logger2.info("初始化WebView配置结束")
    }

    fun loadPage(url: String) {
        xsWebView.loadUrl(url)
        xsWebView.onUrlLoaded(url)
    }

    fun onResume() {
        xsWebView.onContainerResume(this)
    }

    fun onPause() {
        xsWebView.onContainerPause(this)
    }

    /**
     * getInitUrl and offlineConfig are read before releaseViews hands the view back to the pool.
     * After 300 ms on the main looper, a fresh pooled view is built and loads that first URL, not
     * curUrl.
     */
    fun reloadWebView() {
        Logger2.info("重启WebView")
        val initUrl = xsWebView.getInitUrl()
        val offlineConfig = xsWebView.offlineConfig
        releaseViews()
        Handler(context.mainLooper).postDelayed({ initAndLoad(offlineConfig, initUrl) }, 300L)
    }

    private fun initAndLoad(offlineConfig: OfflineWebView.OfflineConfig, initUrl: String) {
        initWebView()
        setOfflineConfig(offlineConfig)
        loadPage(initUrl)
    }

    fun setOfflineConfig(config: OfflineWebView.OfflineConfig) {
        xsWebView.offlineConfig = config
    }

    private fun addStatusBarPadding() {
        // Runs from post so llContainer is attached before the fake status bar is added; the flag
        // passed to statusBarDarkFont is the inverse of showStatusBar.
        ImmersionBar.with(context as Activity, false).run {
            statusBarDarkFont(!showStatusBar)
            init()
        }
        // 在容器顶部插入假状态栏，仅在显示状态栏时占用状态栏高度
        fakeStatusBar = RelativeLayout(context)
        fakeStatusBar.setBackgroundColor(Color.parseColor("#FF000000"))
        val statusBarHeight = if (showStatusBar) StatusBarUtils.getStatusBarHeight(context) else 0
        llContainer.addView(fakeStatusBar, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight))
    }
}
