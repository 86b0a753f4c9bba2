/*
 * Hosts one web mini program page inside a WebViewContainer, configured entirely from Intent
 * extras that the companion navigate writes. webViewContainer is a lateinit set only by
 * initWebView, which builds the container, applies the offline package config and then loads the
 * module page. onCreate runs it before super.onCreate, so any member that reads the container must
 * not run first. The detached flag makes view setup, back handling, lifecycle forwarding and
 * restarts skip the container until reload clears it. Activity and permission results are
 * rebroadcast through LocalBroadcastManager to receivers elsewhere in the process.
 */
package com.ixmeto.library.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.BaseActivity
import com.ixmeto.library.container.OfflineWebView
import com.ixmeto.library.container.WebViewContainer
import com.ixmeto.library.container.XsWebView
import com.ixmeto.offlinemodule.LoadMode
import app.common.Logger2
import common.StatusBarHelper
import app.common.ToastHelper
import appconfig.AppConfig
import binding.FrameBinding
import launcher.ActivityLauncher
import launcher.WebData
import mode.OfflineMode
import task.LoadTask

class MiniProgramActivity : BaseActivity() {

    /**
     * Created on first access; its root becomes the layout view, and contentFrame is where the
     * container is attached and where the status bar helper is applied.
     */
    val binding by lazy { FrameBinding.inflate(layoutInflater) }

    /**
     * 返回侦听器
     */
    var backInterceptor: (() -> Unit)? = null

    /**
     * 展示页面加载Loading：用于显示业务组件WebView加载时Loading
     */
    private var showLoading = false

    /**
     * 标记是否删除WebView
     */
    private var detached = false

    /**
     * Reading this before initWebView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var webViewContainer: WebViewContainer

    override fun getPageName(): String {
        // Module id and path are joined with no separator and missing extras become empty, e.g.
        // "shop" and "/index" give "shop/index".
        return "${intent.getStringExtra("key_mini_app_module_id") ?: ""}${intent.getStringExtra(
            "key_mini_app_path"
        ) ?: ""}"
    }

    override fun getLayoutView(): View = binding.root

    /**
     * Throws if the container has not been built yet.
     */
    fun getWebView(): XsWebView {
        return webViewContainer.xsWebView
    }

    override fun initData() {
    }

    /**
     * reload calls this again after initWebView has made a new container, so each such call adds
     * that new container to contentFrame.
     */
    override fun initView() {
        if (detached) return
        //添加WebView容器
        binding.contentFrame.addView(webViewContainer)
    }

    override fun initListener() {

    }

    //屏幕方向：0(横屏) \1(竖屏)，默认竖屏
    override fun getOrientation(): Int? {
        // Only the exact strings "portrait" and "landscape" match; the empty default from navigate
        // or any other text falls back to portrait.
        return when (intent.getStringExtra("key_mini_app_orientation")) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun useFixedStatusBarColor(): Boolean {
        return true
    }

    /**
     * Sends the user to the launcher home screen; this activity is not finished, it only moves to
     * the background.
     */
    fun goHome() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    /**
     * Each call builds a new container and replaces the field, then sets the offline config before
     * loadPage so the config is in place when the page loads.
     */
    fun initWebView() {
        showLoading = intent.getBooleanExtra("key_mini_app_show_loading", false)
        // Debug mode comes from global app config, not from the launching intent.
        val forceDebug = AppConfig.forceDebug
        val showToolBar = intent.getBooleanExtra("key_mini_app_show_tool_bar", false)
        val showProgress = intent.getBooleanExtra("key_mini_app_show_progress", false)
        webViewContainer = WebViewContainer(
            this,
            showToolbar = showToolBar,
            showLoading = showLoading,
            showProgress = showProgress,
            forceDebug = forceDebug
        )
        webViewContainer.initWebView()

        //离线包配置
        initOfflineConfig()

        //加载页面
        launchWeb()
    }

    /**
     * Requires the offline mode and load type extras to be present, as navigate always writes
     * them; if either is absent, a cast here throws. The path uses the same key that getPageName
     * reads.
     */
    fun initOfflineConfig() {
        Logger2.debug("${Logger2.getClassName(this)} initOffline Start")
        //离线包类别
        val offlineMode = intent.getSerializableExtra("key_mini_app_offline_mode")
        //本地离线包路径
        val localOfflinePath = intent.getStringExtra("key_mini_app_path") ?: ""
        //离线包环境配置
        val env = intent.getStringExtra("key_mini_app_env") ?: ""
        //当前版本
        val version = intent.getStringExtra("key_mini_app_version") ?: ""
        //离线加载方式
        val offlineLoadMode = intent.getSerializableExtra(
            "key_mini_app_offline_load_type"
        ) as LoadMode
        val offlineConfig = OfflineWebView.OfflineConfig(
            mode = offlineMode as OfflineMode,
            env = env,
            version = version,
            path = localOfflinePath,
            loadMode = offlineLoadMode
        )
        webViewContainer.setOfflineConfig(offlineConfig)
    }

    /**
     * 加载页面
     */
    fun launchWeb() {
        Logger2.debug("${Logger2.getClassName(this)} launchWeb Start")
        // The page is chosen by module id alone; navigate refuses to launch with an empty id.
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        webViewContainer.loadPage(moduleId)
        Logger2.debug("${Logger2.getClassName(this)} launchWeb End")
    }

    override fun onBackPressed() {
        // Order: notify the page, stop if the page controller reports inactive, then the
        // interceptor, web history, back-to-desk and finally the default finish.
        if (detached) return
        //返回动作触发
        webViewContainer.callH5("XSMiniProgramApi.onBackClick")
        // A null pageController yields null, which is not equal to false, so handling goes on to
        // the next steps.
        if (webViewContainer.pageController?.isActive == false) {
            return
        }

        backInterceptor?.let {
            it.invoke()
            return
        }
        if (webViewContainer.xsWebView.canGoBack()) {
            webViewContainer.xsWebView.goBack()
            return
        }
        // With back-to-desk set, a back press at the first history entry never finishes the
        // activity; goHome only moves it behind the home screen.
        if (intent.getBooleanExtra("key_mini_app_back_to_desk", false)) {
            goHome()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 系统响应结果返回
     *
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 响应 Intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger2.debug(
            "${Logger2.getClassName(this)} onActivityResult: consumed = false, requestCode = $requestCode, resultCode = $resultCode, data = $data"
        )

        // Receivers must register for this exact action string; result_data may be null when the
        // result carried no Intent.
        val intent = Intent("com.ixmeto.action.localBoradcast")
        intent.putExtra("request_code", requestCode)
        intent.putExtra("result_code", resultCode)
        intent.putExtra("result_data", data)

        // LocalBroadcastManager returns false when no registered receiver matched, so a false here
        // means nobody got the result.
        val sent = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Logger2.debug(
            "${Logger2.getClassName(
                this
            )} onActivityResult: 发送广播结果 sendBroadcast = $sent"
        )
    }

    /**
     * 权限申请结果返回
     *
     * @param requestCode 请求码
     * @param permissions 结果权限 String[]
     * @param grantResults 结果授权 int[]
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A separate action from activity results, so receivers can tell permission results apart
        // by action alone.
        val intent = Intent("com.ixmeto.action.localBoradcast.requestPermission")
        intent.putExtra("request_code", requestCode)
        intent.putExtra("result_permissions", permissions)
        intent.putExtra("result_grants", grantResults)

        val sent = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Logger2.debug(
            "${Logger2.getClassName(
                this
            )} onRequestPermissionsResult: 发送广播结果 sendBroadcast = $sent"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The container has to exist before super.onCreate runs the base class setup.
        if (!detached) {
            initWebView()
        }
        super.onCreate(savedInstanceState)
        StatusBarHelper.setup(binding.contentFrame)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow goes through the same back logic, and the base result is still
            // returned afterwards.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Views are released after the base teardown, and only for an attached container.
        super.onDestroy()
        if (detached) return
        webViewContainer.releaseViews()
    }

    override fun onResume() {
        super.onResume()
        if (detached) return
        webViewContainer.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (detached) return
        webViewContainer.onPause()
    }

    fun reload() {
        // Clears detached, builds a fresh container and page load, then runs the three init hooks
        // again in the same order as base setup.
        detached = false
        initWebView()
        initData()
        initView()
        initListener()
    }

    fun restartWebView() {
        // Reloads inside the current container without building a new one.
        if (detached) return
        webViewContainer.reloadWebView()
    }

    fun setDetached(detached: Boolean) {
        this.detached = detached
    }

    companion object {
        /**
         * 跳转小程序
         *
         * @param context 当前实例
         * @param moduleId 模块id
         * @param path 地址
         * @param env 地址环境
         * @param version 版本类型
         * @param offlineMode 离线包模式
         * @param offlineLoadType 离线包加载方式
         * @param backToDesk 跳转页面后，按返回键直接回到手机桌面
         * @param showToolBar 页面展示工具条
         * @param showLoading 页面加载中 Loading
         * @param orientation 页面展示方向：portrait、landscape
         * @param showProgress 页面加载中进度条
         * @param needFakeStatusBar 页面需要假状态栏
         * @return 页面启动结果，moduleId 为空或 context 不是 Activity 时为 null
         */
        fun navigate(
            context: Context,
            moduleId: String,
            path: String = "",
            env: String = "",
            version: String = "",
            offlineMode: OfflineMode = OfflineMode.OFFLINE,
            offlineLoadType: LoadMode = LoadMode.REMOTE_FIRST,
            backToDesk: Boolean = false,
            showToolBar: Boolean = false,
            showLoading: Boolean = false,
            orientation: String = "",
            showProgress: Boolean = false,
            needFakeStatusBar: Boolean = false
        ): LoadTask<WebData>? {
            // Logs every argument except showLoading before validating anything.
            Logger2.debug("MiniAppActivity navigate moduleId:$moduleId")
            Logger2.debug("MiniAppActivity navigate path:$path")
            Logger2.debug("MiniAppActivity navigate env:$env")
            Logger2.debug("MiniAppActivity navigate version:$version")
            Logger2.debug("MiniAppActivity navigate offlineMode:$offlineMode")
            Logger2.debug("MiniAppActivity navigate offlineLoadType:$offlineLoadType")
            Logger2.debug("MiniAppActivity navigate backToDesk:$backToDesk")
            Logger2.debug("MiniAppActivity navigate showToolBar:$showToolBar")
            Logger2.debug("MiniAppActivity navigate orientation:$orientation")
            Logger2.debug("MiniAppActivity navigate showProgress:$showProgress")
            Logger2.debug("MiniAppActivity navigate needFakeStatusBar:$needFakeStatusBar")
            // An empty moduleId shows a toast and returns null without starting anything.
            if (TextUtils.isEmpty(moduleId)) {
                ToastHelper.showToast(context, "跳转失败，moduleId 为空")
                return null
            }
            // Every extra written here is read back by the instance by the same key;
            // needFakeStatusBar is only logged.
            val intent = Intent(context, MiniProgramActivity::class.java)
            intent.putExtra("key_mini_app_module_id", moduleId)
            intent.putExtra("key_mini_app_path", path)
            intent.putExtra("key_mini_app_env", env)
            intent.putExtra("key_mini_app_version", version)
            intent.putExtra("key_mini_app_offline_mode", offlineMode)
            intent.putExtra("key_mini_app_offline_load_type", offlineLoadType)
            intent.putExtra("key_mini_app_back_to_desk", backToDesk)
            intent.putExtra("key_mini_app_show_tool_bar", showToolBar)
            intent.putExtra("key_mini_app_orientation", orientation)
            intent.putExtra("key_mini_app_show_loading", showLoading)
            intent.putExtra("key_mini_app_show_progress", showProgress)
            // An Activity context launches through ActivityLauncher with request code 999 and
            // returns its LoadTask; any other context needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity and returns null.
            if (context is Activity) {
                return ActivityLauncher(context).launch(intent, 999)
            } else {
                Logger2.debug("MiniAppActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
        }
    }
}
