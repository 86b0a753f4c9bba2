/*
 * Holds the application object and runs one-time startup for the web container: tracking setup,
 * offline module sync, web engine choice and WebView pool warm-up. application must be assigned
 * before any member that reads it, init included. init marks the object initialized, then
 * continues only in the process whose name equals the package name. The steps run in order:
 * initCache creates the session id that reportEvent later reuses, then syncOfflineModule runs,
 * then initX5, which ends by filling the WebView pool. Each stage logs its elapsed milliseconds.
 */
package app.webinit

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.BaseActivity
import app.common.AppInfo
import app.common.Logger2
import app.common.WebViewPool
import appconfig.AppConfig
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.ixmeto.offlinemodule.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import tracking.TrackingConfig
import tracking.TrackingLog
import java.util.HashMap
import java.util.Random

object AppInitializer {

    /**
     * Set at the very start of init, before the process check, so it reads true in secondary
     * processes too.
     */
    private var initialized = false

    @get:JvmName("application")
    lateinit var application: Application

    val instance: AppInitializer get() = this

    fun getApplication(): Application = application

    fun getContext(): Context = application

    val activities = mutableListOf<BaseActivity>()

    /**
     * Empty until initCache runs, so an early reportEvent with an empty eventId sets an empty user
     * id.
     */
    private var sessionId = ""

    /**
     * 是否初始化
     *
     * @return 是否初始化
     */
    val isInitialized: Boolean
        get() = initialized

    /**
     * 是否开启
     *
     * @return 是否开启
     */
    fun isEnabled(): Boolean {
        // Reports the stored debug flag, not whether init has run.
        return AppConfig.isDebugMode
    }

    fun clearWebViews(context: Context) {
        WebViewPool.clearAll(context)
    }



    /**
     * 更新埋点用户ID
     *
     * @param eventId
     */
    fun reportEvent(eventId: String) {
        // With eventId "a" and session "brand-42" the user id becomes "a-brand-42"; an empty
        // eventId gives just "brand-42".
        val mUserId = if (eventId.isNotEmpty()) "$eventId-$sessionId" else sessionId
        TrackingLog.setUserId(mUserId)
    }

    /**
     * 设置debug模式
     * @param debug     debug模式
     * @param test
     */
    fun setDebugEnabled(debug: Boolean, test: Boolean = false) {
        AppConfig.saveDebugFlags(debug, test)
        // Flags are saved before the broadcast, so receivers that read the config see the new
        // values; the extra carries only debug, not test.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent().apply {
            action =  "com.ixmeto.action.localBoradcast.enableDebug"
            putExtra("enable", debug)
        })
    }

    fun init(enableLog: Boolean = true, useSystemWebView: Boolean = false, eventId: String = "") {
        initialized = true
        val processName = AppInfo.getProcessName(application)
        // Any secondary process of the app returns here without tracking, offline sync or WebView
        // setup.
        if(!TextUtils.equals(processName, application.packageName)) {
            return
        }
        Logger2.debug("${Logger2.getClassName(this)} init process name:$processName")
        val startTime = System.currentTimeMillis()
        // Must run first because it creates sessionId.
        initCache(eventId)

        syncOfflineModule()
        initX5(application, enableLog, useSystemWebView)
        val endTime = System.currentTimeMillis()
        Logger2.debug("${Logger2.getClassName(this)} Init Cast: " + (endTime - startTime) + "ms")
        Logger2.debug(
            """
            
            ============== WebViewContainerInfo ==============
            appVersion:${AppInfo.getVersionName(application)},
            appVersionCode:${AppInfo.getVersionCode(application)},
            appName:${AppInfo.getAppName(application)},
            appId:${application.packageName},
            brand:${Build.BRAND},
            model:${Build.MODEL},
            systemVersion:${Build.VERSION.RELEASE},
            apiVersion:1.1.0,
            apiRealVersion:3.5.43,
            offlineVersion:${offlineLibraryVersion(application)}
            ============== WebViewContainerInfo ==============
        """.trimIndent()
        )
    }

    fun syncOfflineModule() {
        OfflineModuleApp.sync()
    }

    /**
     * 初始化缓存
     *
     * @param eventId   事件ID
     */
    private fun initCache(eventId: String) {
        // nextInt(999999) yields 0 to 999998, so ids look like "brand-123456"; every init call
        // makes a new one.
        sessionId = "${Build.BRAND}-${Random().nextInt(999999)}"
        // 2 * 1024 * 1024 = 2097152 bytes.
        val cacheMaxSize: Long = 2 * 1024 * 1024
        val userId = if (eventId.isNotEmpty()) "$eventId-$sessionId" else sessionId
        // The app name turns a package "a.b.C" into "a-b-c"; the event id has the same form that
        // reportEvent builds.
        val trackingConfig = TrackingConfig.Builder(application)
            .setMaxSize(cacheMaxSize)
            .setAppName(application.packageName.replace(".", "-").lowercase())
            .setEventId(userId)
            .setEnabled(true)
            .build()
        TrackingLog.init(trackingConfig)
    }

    fun initWebView(context: Context, enableLog: Boolean) {
        val startTime = System.currentTimeMillis()
        WebViewPool.init(context, enableLog)
        val endTime = System.currentTimeMillis()
        Logger2.debug("${Logger2.getClassName(this)} Init WebView Cast: " + (endTime - startTime) + "ms")
    }

    /**
     * init x5 cast
     */
    private fun initX5(context: Context, enableLog: Boolean, useSystemWebView: Boolean) {
        val startTime = System.currentTimeMillis()
        // On API 28 and above the data directory suffix is the process name, which keeps WebView
        // data apart per process.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = AppInfo.getProcessName(context)
            Logger2.error("${Logger2.getClassName(this)} initX5 process name:$processName")
            WebView.setDataDirectorySuffix(processName)
        }
        if(!useSystemWebView) {
            // X5 path: drop any forced system engine, set the loader options, then start X5 setup
            // with a callback that logs times from startTime.
            QbSdk.unForceSysWebView()
            // x5内核初始化接口
            val map = HashMap<String, Any>()
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            QbSdk.initTbsSettings(map)
            QbSdk.initX5Environment(context, X5InitCallback(startTime))
        } else {
            QbSdk.forceSysWebView()
        }


        // Runs on both paths right after the engine choice, without waiting for the X5 callbacks.
        initWebView(context, enableLog)

        val endTime = System.currentTimeMillis()
        Logger2.debug("${Logger2.getClassName(this)} Init X5 Cast: " + (endTime - startTime) + "ms")
    }


    /**
     * X5初始化监听
     */
    internal class X5InitCallback(
        /**
         * 开始初始化时间
         */
        private val startTime: Long,
    ) :
        QbSdk.PreInitCallback {
        /**
         * Elapsed time is counted from the start of initX5, not from when this callback was
         * created.
         */
        override fun onCoreInitFinished() {
            val endTime = System.currentTimeMillis()
            Logger2.debug("${Logger2.getClassName(this)} Init X5 onCoreInitFinished Cast: " + (endTime - startTime) + "ms")
        }

        /**
         * X5/系统WebView初始化结束回调
         *
         * @param isX5  是否使用X5内核
         */
        override fun onViewInitFinished(isX5: Boolean) {
            val endTime = System.currentTimeMillis()
            Logger2.debug("${Logger2.getClassName(this)} Init X5 onViewInitFinished isX5:$isX5 Cast: " + (endTime - startTime) + "ms")
        }
    }


}
