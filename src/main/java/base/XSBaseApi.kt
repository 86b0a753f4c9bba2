/*
 * Web plugin that exposes basic host functions to page JavaScript: closing the activity,
 * identifying the host, reporting device and app information, reloading the page and starting an
 * upgrade check. Every method replies through the supplied callback with a success BaseResult from
 * ResultFactory, sent right away rather than after the requested action completes. Work on the
 * page or activity goes through getActivity and getWebView from AbstractWebPlugin, and reload is
 * launched on mainScope.
 */
package base

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.JavascriptInterface
import app.callback.Callback
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.launch
import app.web.plugin.AbstractWebPlugin
import common.getBottomSafeHeight
import common.getTopSafeHeight
import app.dialog.UpdateSource
import app.dialog.UpgradeManager
import app.common.AppInfo
import app.common.DimensionUtils.pxToDpWith
import app.common.ResultFactory
import app.common.ScreenUtils
import java.util.Locale

class XSBaseApi : AbstractWebPlugin() {

    /**
     * 关闭当前 webView
     * @param callBack Callback<BaseResult<Unit>>
     */
    @JavascriptInterface
    fun finish(callBack: Callback<BaseResult<Unit>>) {
        // finish only schedules the activity to close, so the callback below still runs.
        getActivity().finish()
        val result = ResultFactory.success(Unit)
        callBack.onResult(result)
    }

    /**
     * 判断宿主环境
     * @param callBack Callback<BaseResult<Map<String, Any>>>
     */
    @JavascriptInterface
    fun getRuntime(callBack: Callback<BaseResult<Map<String, Any>>>) {
        val result = HashMap<String, Any>()
        // A fixed flag; no other runtime fields are reported.
        result["isXs"] = true
        callBack.onResult(ResultFactory.success(result))
    }

    /**
     * 获取系统基本信息
     * @param callBack Callback<BaseResult<Map<String, Any>>>
     */
    @SuppressLint("HardwareIds")
    @JavascriptInterface
    fun getSystemInfo(callBack: Callback<BaseResult<Map<String, Any>>>) {
        val result = HashMap<String, Any>()

        result["brand"] = android.os.Build.BRAND
        result["model"] = android.os.Build.MODEL

        // pixelRatio is the raw density and the screen sizes are truncated dp, so pixelRatio times
        // screenWidth can fall short of the real pixel width.
        result["pixelRatio"] = ScreenUtils.getDensity(applicationContext)
        result["screenWidth"] = ScreenUtils.getScreenWidthDp(applicationContext)
        result["screenHeight"] = ScreenUtils.getScreenHeightDp(applicationContext)

        //沉浸式时 顶部高度px->dp
        result["statusBarHeight"] = getTopSafeHeight(getActivity()).pxToDpWith(applicationContext)
        //底部高度px->dp
        result["bottomSafeHeight"] = getBottomSafeHeight(getActivity()).pxToDpWith(applicationContext)

        result["language"] = Locale.getDefault().language

        result["appVersion"] = AppInfo.getVersionName(applicationContext)
        result["appVersionCode"] = AppInfo.getVersionCode(applicationContext).toString()
        result["appName"] = AppInfo.getAppName(applicationContext)
        result["appId"] = applicationContext.packageName
        result["systemVersion"] = android.os.Build.VERSION.RELEASE

        result["platform"] = "Android"
        // Both API version values are fixed strings, not read from the build.
        result["apiVersion"] = "1.1.0"
        result["apiRealVersion"] = "3.5.43"

        result["isX5"] = getWebView().isX5()
        result["userAgent"] = getWebView().userAgent

        // From API 26 the serial is always reported as Build.UNKNOWN; older devices give
        // Build.SERIAL.
        result["sn"] = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.UNKNOWN
        } else Build.SERIAL
        callBack.onResult(ResultFactory.success(result))
    }

    /**
     * 刷新当前页面
     * @param callBack Callback<BaseResult<Unit>>
     */
    @JavascriptInterface
    fun reload(callBack: Callback<BaseResult<Unit>>) {
        mainScope.launch {
            // The reload is only launched here, so the success callback does not wait for it.
            getWebView().reload()
        }
        val result = ResultFactory.success(Unit)
        callBack.onResult(result)
    }


    /**
     * 升级当前App
     * @param params JsonObject
     * @param callBack Callback<BaseResult<Unit>>
     */
    @JavascriptInterface
    fun upgrade(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Defaults for missing keys are the host's own package, initiative true, empty gray
        // parameters and MELONS mode.
        val appId = params.get("appId")?.asString ?: applicationContext.packageName
        val initiative = params.get("initiative")?.asBoolean ?: true
        //灰度参数 key-value
        val grayParams = params.get("grayParams")?.asJsonObject ?: JsonObject()
        val checkMode = params.get("checkMode")?.asString ?: UpdateSource.MELONS.name
        // Any checkMode other than the MELONS name, including a misspelling, selects GRAPE.
        val source = if (checkMode == UpdateSource.MELONS.name) UpdateSource.MELONS else UpdateSource.GRAPE
        UpgradeManager.checkUpgrade(getActivity(), appId, grayParams, initiative, source)
        // The result is sent without waiting for the upgrade check's outcome.
        val result = ResultFactory.success(Unit)
        callBack.onResult(result)
    }

    override fun getName(): String {
        return "XSBaseApi"
    }

}
