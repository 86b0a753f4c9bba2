/*
 * Gives web plug-ins a shared base. onAttach takes the WebView and activity from the PluginHost,
 * registers the plug-in on that WebView under getName(), then calls onPluginReady. The WebView,
 * activity and everything derived from them are usable only after onAttach, because they are
 * lateinit.
 */
package app.web.plugin

import android.content.Context
import android.content.Intent
import com.ixmeto.library.container.XsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.activity.ActivityDelegate
import app.base.BaseActivity

/**
 * 插件基类，封装常用属性（Activity / WebView / Scope）。
 */
abstract class AbstractWebPlugin : WebPlugin {

    /**
     * Both fields are set in onAttach; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mWebView: XsWebView
    lateinit var mActivity: BaseActivity

    /**
     * This is lazy, so the first read must come after onAttach. The value it first reads is kept
     * even if mActivity is replaced later.
     */
    @get:JvmName("applicationContextOf")
    val applicationContext: Context by lazy { mActivity.applicationContext }
    /**
     * Each scope is created on first use and then reused by every later call on this plug-in.
     */
    val mainScope by lazy { CoroutineScope(Dispatchers.Main) }
    private val ioScopeValue by lazy { CoroutineScope(Dispatchers.IO) }

    override fun onAttach(api: PluginHost) {
        mWebView = api.getWebView()
        mActivity = api.getActivity()
        // Registration comes before onPluginReady, so the hook runs with the plug-in already
        // registered.
        mWebView.registerPlugin(this@AbstractWebPlugin, getName())
        onPluginReady()
    }

    /**
     * 在 onAttach 中完成注册后调用。
     */
    open fun onPluginReady() {}

    /**
     * This throws NullPointerException when the WebView has no page controller; the pageController
     * property returns null instead.
     */
    fun getPageController(): ActivityDelegate = mWebView.pageController!!

    fun getIoScope(): CoroutineScope = ioScopeValue

    /** The page's activity and WebView under the names the plug-ins call them by. */
    val activity: BaseActivity @JvmName("activityOf") get() = mActivity

    /**
     * The JvmName on the activity getter keeps it from clashing with this method's JVM signature.
     */
    fun getActivity(): BaseActivity = mActivity

    val context: Context get() = mActivity

    val webView: XsWebView @JvmName("webViewOf") get() = mWebView

    fun getWebView(): XsWebView = mWebView

    val container: XsWebView get() = mWebView

    val host: XsWebView get() = mWebView

    val pageController: ActivityDelegate? @JvmName("pageControllerOf") get() = mWebView.pageController

    /**
     * By default the callbacks do nothing, and onActivityResult answers false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
    override fun onPageUrlChanged(url: String) {}
    override fun onDestroy() {}
    override fun onUnbind(api: PluginHost) {}
    override fun onBind(api: PluginHost) {}
    override fun onStop() {}
}
