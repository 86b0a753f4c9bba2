package normetra

import android.webkit.JavascriptInterface
import app.common.Logger2
import app.common.ResultFactory
import app.web.plugin.AbstractWebPlugin
import app.webinit.AppInitializer
import bridge.Callback
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import debugdata.DebugEntity
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import y7.h_2
import y7.n_2

class DebugJsBridge : AbstractWebPlugin() {
    var debugSession: DebugEntity? = null

    override fun getInterfaceName(): String {
        return "XSDebugApi"
    }

    override fun onPageUrlChanged(url: String) {
        if (url.isNotEmpty()) {
            Logger2.debug(Logger2.getClassName(this) + " initLoading")
            debugSession = DebugEntity(url)
        }
    }

    fun injectLogSdk() {
        val javaScript = readAsset("XsLogSDK.js")
        webView.evaluateJavascript(javaScript, { s -> onLogInjected(s) })
    }

    fun onLogInjected(s: String) {
    }

    fun injectNetworkSdk() {
        val javaScript = readAsset("XsNetworkSDK.js")
        webView.evaluateJavascript(javaScript, { s -> onNetworkInjected(s) })
    }

    fun onNetworkInjected(s: String) {
    }

    fun injectPerformanceSdk() {
        val javaScript = readAsset("XsPerformanceSDK.js")
        webView.evaluateJavascript(javaScript, { s -> onPerformanceInjected(s) })
    }

    fun onPerformanceInjected(s: String) {
    }

    fun injectStorageSdk() {
        val javaScript = readAsset("XsStorageSDK.js")
        webView.evaluateJavascript(javaScript, { s -> onStorageInjected(s) })
    }

    fun onStorageInjected(s: String) {
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug(Logger2.getClassName(this) + " onDetach")
        if (debugSession != null) {
            debugSession!!.release()
            debugSession = null
        }
    }

    override fun onStop() {
        super.onStop()
        Logger2.debug(Logger2.getClassName(this) + " canInject")
        if (debugSession != null) {
            injectLogSdk()
            injectPerformanceSdk()
            injectNetworkSdk()
            injectStorageSdk()
            webView.console?.addMenuAction(NormeTraTab(debugSession!!))
        }
    }

    @JavascriptInterface
    fun log(params: n_2, callBack: Callback<BaseResult<Unit>>) {
        var method = params.v("method")?.n()
        if (method == null) {
            method = ""
        }
        var args = ""
        if (params.v("args")?.n() != null) {
            args = params.v("args")?.n()!!
        }
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        if (debugSession != null) {
            debugSession!!.addLog(DebugEntity.LogItem(method, args, timestamp))
        }

    }

    @JavascriptInterface
    fun network(params: n_2, callBack: Callback<BaseResult<Unit>>) {
        var id = ""
        if (params.v("id")?.n() != null) {
            id = params.v("id")!!.n()!!
        }
        val data = if (params.v("data")?.i() != null) params.v("data")?.i()!! else n_2()
        val url =
            if (data.v("url") != null && data.v("url")!!.n() != null) data.v("url")!!.n()!!
            else ""
        val method =
            if (data.v("method") != null && data.v("method")!!.n() != null) data.v("method")!!
                .n()!!
            else ""
        val readyState =
            if (data.v("readyState") != null && data.v("readyState")!!.n() != null) data.v("readyState")!!
                .n()!! else ""
        val status =
            if (data.v("status") != null && data.v("status")!!.n() != null) data.v("status")!!
                .n()!!
            else ""
        val startTime =
            if (data.v("startTime") != null && data.v("startTime")!!
                    .n() != null
            ) data.v("startTime")!!.n()!! else ""
        val requestHeader = if (data.v("requestHeader") != null) data.v(""
              + "requestHeader")!!.toString() else ""
        val postData = if (data.v("postData") != null) data.v("postData")!!
            .toString() else ""
        val costTime =
            if (data.v("costTime") != null && data.v("costTime")!!.n() != null) data.v("costTime")!!
                .n()!!
            else ""
        val header = if (data.v("header") != null) data.v("header")!!.toString() else ""
        val response = if (data.v("response") != null) data.v("response")!!.toString() else ""

        if (debugSession != null) {
            debugSession!!.addNetwork(
              DebugEntity.NetworkItem(id,url,method,readyState,status,startTime,requestHeader,
                    postData,costTime,header,response)
            )
        }

    }

    @JavascriptInterface
    fun performance(params: n_2, callBack: Callback<BaseResult<Unit>>) {
        val url =
            if (params.v("url") != null && params.v("url")!!.n() != null) params.v("url")!!.n()!!
            else ""
        val navigationStart =
            if (params.v("navigationStart") != null && params.v("navigationStart")!!
                    .n() != null
            ) params.v("navigationStart")!!.n()!! else ""
        val navigation =
            if (params.v("navigation") != null && params.v("navigation")!!
                    .n() != null
            ) params.v("navigation")!!.n()!! else ""
        val dns =
            if (params.v("dns") != null && params.v("dns")!!.n() != null) params.v("dns")!!.n()!!
            else ""
        val tcp =
            if (params.v("tcp") != null && params.v("tcp")!!.n() != null) params.v("tcp")!!.n()!!
            else ""
        val request =
            if (params.v("request") != null && params.v("request")!!.n() != null) params.v(
                "request"
            )!!.n()!! else ""
        val response =
            if (params.v("response") != null && params.v("response")!!.n() != null) params.v(
                "response"
            )!!.n()!! else ""
        val domComplete =
            if (params.v("domComplete") != null && params.v("domComplete")!!
                    .n() != null
            ) params.v("domComplete")!!.n()!! else ""
        val loadEvent =
            if (params.v("loadEvent") != null && params.v("loadEvent")!!.n() != null) params.v(
                "loadEvent"
            )!!.n()!! else ""
        val total =
            if (params.v("total") != null && params.v("total")!!.n() != null) params.v("total")!!
                .n()!!
            else ""
        if (debugSession != null) {
            debugSession!!.addPerformance(DebugEntity.PerformanceItem(url, navigationStart, navigation,
          dns,tcp,request,response,domComplete,loadEvent,total)
            )
        }
    }

    @JavascriptInterface
    fun storage(params: n_2, callBack: Callback<BaseResult<Unit>>) {
        val arr = if (params.v("list")?.h() != null) params.v("list")!!.h() else h_2()
        if (activity !is MiniProgramActivity) {
            return
        }
        if (debugSession != null) {
            debugSession!!.clearStorage()
        }
        for (item in arr) {
            if (debugSession != null) {
                val type =
                    if (item.i().v("type").n() != null) item.i().v("type")
                        .n()!! else ""

                val name =
                    if (item.i().v("name").n() != null) item.i().v("name")
                        .n()!! else ""

                val value =
                    if (item.i().v("value").n() != null) item.i().v("value")
                        .n()!! else ""

                debugSession!!.addStorage(DebugEntity.StorageItem(type, name, value))

            }
        }
    }

    @JavascriptInterface
    fun updateTrackingEventId(params: n_2, callBack: Callback<BaseResult<Unit>>) {
        val eventId = params.v("eventId")?.n()
        if (eventId == null || eventId.isBlank()) {
            callBack.onResult(ResultFactory.failure("调用失败，eventId为空"))
            return
        }
        AppInitializer.instance
            .reportEvent(eventId)

        callBack.onResult(ResultFactory.success(Unit))
    }

    fun readAsset(fileName: String): String {
        var `in`: InputStream? = null
        var javaScript = ""
        try {
            `in` = AppInitializer.instance
                .application.assets.open(fileName)
            val array = ByteArray(`in`.available())
            `in`.read(array)
            javaScript = String(array, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (`in` != null) {
                `in`.close()
            }
        }
        return javaScript
    }

}
