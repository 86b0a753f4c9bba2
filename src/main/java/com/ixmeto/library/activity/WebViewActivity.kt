/*
 * Hosts one web page in a pooled XsWebView, reading its URL and a PageConfig from the launching
 * intent, and serves as the PluginHost for the WebPlugin and ToolBarConfigurer providers that
 * ServiceLoader finds. onCreate takes the web view from WebViewPool before the base class runs.
 * initView then adds it to the layout, sets up the toolbar and status bar, and attaches the
 * plugins. onDestroy returns the view to the pool. Lifecycle steps are passed to plugins, to the
 * WebLifecycle listener, and to page script as XSLifeApi calls, while activity and permission
 * results that nothing consumes go out as local broadcasts.
 */
package com.ixmeto.library.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.BaseActivity
import app.webview.WebViewBridgeCaller
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.library.container.XsWebView
import app.common.BlankCheckManager
import app.common.JsonUtils
import app.common.Logger2
import app.common.ResultFactory
import app.common.WebViewPool
import appconfig.AppConfig
import binding.WebBinding
import java.io.Serializable
import launcher.ActivityLauncher
import launcher.WebData
import task.LoadTask
import java.util.ServiceLoader
import app.web.plugin.PluginHost
import app.web.plugin.ToolBarConfigurer
import app.web.plugin.WebPlugin
import web.WebLifecycle
import app.jsbridge2.ContainerChromeClient as XsWebChromeClient
import app.jsbridge2.ContainerWebViewClient as XsWebViewClient

class WebViewActivity : BaseActivity(), PluginHost {

    /**
     * Serializable so it can travel as the "key_page_config" intent extra. When that extra is
     * absent, onCreate falls back to these defaults.
     */
    data class PageConfig(
        val backToDesktopWhenGoBack: Boolean = false,
        val showToolbar: Boolean = true,
        val toolbarColor: String? = null,
        val headers: Map<String, String> = HashMap(),
        val useDefaultLoadingAnim: Boolean = true,
        val orientation: String = "",
    ) : Serializable

    private lateinit var pageConfig: PageConfig
    private lateinit var url: String
    private lateinit var xsWebView: XsWebView
    private var backHandled = false
    private var backInterceptor: (() -> Unit)? = null
    private val createdAt = System.currentTimeMillis()
    /**
     * ServiceLoader caches the providers it creates, so every later forEach over these two fields
     * reaches the same instances that received onAttach or configureToolBar.
     */
    private val configService = ServiceLoader.load(ToolBarConfigurer::class.java)
    private val serviceLoader = ServiceLoader.load(WebPlugin::class.java)
    val binding by lazy {
        WebBinding.inflate(layoutInflater)
    }

    override fun onPostSetup() {
        super.onPostSetup()
        // Page script hears onAppForeground here and onAppBackground from onReleaseResources, both
        // through sendLifeEvent.
        sendLifeEvent("XSLifeApi.onAppForeground")
    }

    override fun getLayoutView(): View {
        return binding.root
    }

    override fun getWebView(): XsWebView {
        return xsWebView
    }

    override fun initData() {
    }

    override fun initListener() {
        Logger2.debug(Logger2.getClassName(this) + " initListener Start")
    }

    override fun initView() {
        // Index 0 places the web view beneath any other children of contentFrame. setupToolbar
        // runs first, so each ToolBarConfigurer has configured the toolbar before any gets
        // onReset.
        binding.contentFrame.addView(xsWebView, 0)
        setupToolbar()
        serviceLoader.forEach {
            it.onAttach(this)
        }
        configService.forEach {
            it.onReset()
        }
        // A pooled view that already reports an initial URL is not loaded again. Otherwise url is
        // loaded with the configured headers, even when it is the empty string left by a missing
        // extra.
        if (xsWebView.getInitUrl().isBlank()) {
            xsWebView.loadUrl(url, pageConfig.headers)
        }
    }

    override fun getOrientation(): Int? {
        // Only the exact lowercase words match. "Landscape" or the default "" yields null.
        return when (pageConfig.orientation) {
            "portrait" -> {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            "landscape" -> {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            else -> {
                null
            }
        }
    }

    override fun onReleaseResources() {
        super.onReleaseResources()
        sendLifeEvent("XSLifeApi.onAppBackground")
    }

    fun navigateHome() {
        // Brings up the home screen; this activity is not finished and stays in its task.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    private fun sendLifeEvent(action: String) {
        // Every lifecycle call passes one argument: the JSON of a success result built from Unit.
        xsWebView.callScript(action, arrayOf(JsonUtils.toJson(ResultFactory.success(Unit))))
    }

    private fun setupToolbar() {
        binding.xsToolbar.setOnClickRefreshListener {
            onRefreshClick(it)
        }
        // The toolbar's back takes the system back key's path, as its home item does.
        binding.xsToolbar.setOnClickBackListener { onBackPressed() }
        configService.forEach {
            it.configureToolBar(binding.xsToolbar)
        }
        // A null or blank toolbarColor falls back to AppConfig.toolbarColor; the same colour is used
        // for the status bar and the toolbar.
        val toolbarColor = if (pageConfig.toolbarColor.isNullOrBlank()) {
            AppConfig.toolbarColor
        } else {
            pageConfig.toolbarColor!!
        }
        if (pageConfig.showToolbar) {
            val bar = ImmersionBar.with(this, false)
            // A failure in the status bar setup is only logged; init is still called so the bar
            // applies what was set before the error.
            try {
                bar.statusBarColor(toolbarColor)
                bar.keyboardEnable(true)
                bar.statusBarColor(getStatusBarColor())
                bar.fitsSystemWindows(true)
                bar.autoDarkModeEnable(true)
            } catch (e: Exception) {
                Logger2.debug("状态栏配置异常，e = $e")
            }
            bar.init()
            binding.xsToolbar.setToolbarColor(toolbarColor)
        } else {
            val bar = ImmersionBar.with(this, false)
            bar.statusBarColor(getStatusBarColor())
            bar.fitsSystemWindows(true)
            bar.statusBarDarkFont(true)
            bar.init()
        }
        binding.xsToolbar.visibility = if (pageConfig.showToolbar) RelativeLayout.VISIBLE else RelativeLayout.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: two plugins returning false then true leave consumed true, so no broadcast is
        // sent.
        var consumed = false
        serviceLoader.forEach {
            // Every plugin sees the result even after another has claimed it, because the call
            // comes before the or; consumed turns true once any plugin returns true.
            consumed = it.onActivityResult(requestCode, resultCode, data) or consumed
        }
        // result code 256 is left to the lifecycle listener alone
        if (resultCode == 256) {
            // With result code 256 and no data, the method returns before logging or broadcasting.
            if (data == null) {
                return
            }
            // This overwrites whatever the plugins returned. With no listener it becomes false, so
            // the result is broadcast.
            consumed = WebLifecycle.Holder.get().listener?.onActivityResult(requestCode, resultCode, data) ?: false
        }
        Logger2.debug(Logger2.getClassName(this) + " onActivityResult: consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data")
        if (consumed.not()) {
            // hand unconsumed results on as a local broadcast
            val intent = Intent("com.ixmeto.action.localBoradcast").apply {
                putExtra("request_code", requestCode)
                putExtra("result_code", resultCode)
                // Intent is Parcelable, so any non-null data is attached as it is, and null data
                // gives a null extra.
                putExtra("result_data", if (data is Parcelable) data else null)
            }
            val send = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            Logger2.debug(Logger2.getClassName(this) + " onActivityResult: 发送广播结果 sendBroadcast = $send")
        }
    }

    override fun onBackPressed() {
        if (backHandled) {
            backInterceptor?.invoke()
            return
        }
        // Web history is used first. Leaving the page or going home happens only once the view
        // cannot go back.
        if (xsWebView.canGoBack()) {
            xsWebView.goBack()
        } else {
            // When this is set, the activity is not finished and the listener's onBackPressed is
            // not called.
            if (pageConfig.backToDesktopWhenGoBack) {
                navigateHome()
                return
            } else {
                WebLifecycle.Holder.get().listener?.onBackPressed()
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The page config and web view are set before super.onCreate so that any override the base
        // class runs from its onCreate can read them. A lateinit field throws if read before it is
        // assigned.
        pageConfig = intent.getSerializableExtra("key_page_config") as PageConfig? ?: PageConfig()
        val url: String? = intent.getStringExtra("key_url")
        this.url = url ?: ""
        // Both clients are replaced on every pooled view, whatever it carried before.
        xsWebView = WebViewPool.getWebView(this, this.url)
        xsWebView.webViewClient = XsWebViewClient()
        xsWebView.webChromeClient = XsWebChromeClient()
        super.onCreate(savedInstanceState)
        WebLifecycle.Holder.get().listener?.onCreate()
    }

    override fun onDestroy() {
        // The destroy event is sent while the view is still held, and the view is recycled last.
        // Nothing may use xsWebView after this method.
        sendLifeEvent("XSLifeApi.onPageDestroy")
        super.onDestroy()
        serviceLoader.forEach {
            it.onDestroy()
        }
        WebLifecycle.Holder.get().listener?.onDestroy()
        BlankCheckManager.cancelTimer()
        WebViewPool.recycle(xsWebView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item runs the full back logic and still returns the base class result.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        serviceLoader.forEach {
            // onUnbind here pairs with onBind in onResume, so plugins are bound only while the
            // page is in the foreground.
            it.onUnbind(this)
        }
        sendLifeEvent("XSLifeApi.onPagePause")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Unlike activity results, permission results are broadcast every time, with no plugin or
        // listener consulted first.
        val intent = Intent("com.ixmeto.action.localBoradcast.requestPermission").apply {
            putExtra("request_code", requestCode)
            putExtra("result_permissions", permissions)
            putExtra("result_grants", grantResults)
        }
        val send = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Logger2.debug(Logger2.getClassName(this) + " onRequestPermissionsResult: 发送广播结果 sendBroadcast = $send")
    }

    override fun onResume() {
        super.onResume()
        serviceLoader.forEach {
            it.onBind(this)
        }
        sendLifeEvent("XSLifeApi.onPageResume")
    }

    override fun onStart() {
        super.onStart()
        WebLifecycle.Holder.get().listener?.onStart()
    }

    override fun onStop() {
        super.onStop()
        WebLifecycle.Holder.get().listener?.onStop()
    }

    override fun useFixedStatusBarColor(): Boolean {
        return false
    }

    override fun getActivity(): BaseActivity {
        return this
    }

    private fun onRefreshClick(v: View) {
        // Refresh goes through WebViewBridgeCaller's reloadPage extension on the web view.
        with(WebViewBridgeCaller) { xsWebView.reloadPage() }
    }

    companion object {
        /**
         * Opens [url] in this page; the task starts it and hands back its result.
         */
        fun newLauncher(context: Context, url: String, pageConfig: PageConfig = PageConfig()): LoadTask<WebData>? {
            // These extra keys must match the ones onCreate reads.
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra("key_url", url)
                .putExtra("key_page_config", pageConfig)
            // Request code 999 is the one this page's result comes back under.
            return ActivityLauncher(context).startForResult(intent, 999)
        }

        /**
         * Opens the page with a default PageConfig: toolbar shown, no extra headers, orientation
         * left unset.
         */
        fun openWeb(context: Context, url: String) = newLauncher(context, url)
    }
}
