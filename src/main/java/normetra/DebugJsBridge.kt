/*
 * Web plugin that collects H5 debug data for one page. A non-empty page URL starts a fresh
 * DebugEntity. onStop injects four JavaScript SDKs from assets and registers a NormeTraTab over
 * the same entity in the web view's console menu, and onDestroy releases the entity. The
 * JavascriptInterface methods copy log, network, performance and storage fields into the entity,
 * with absent ones defaulting to empty strings. Data that arrives while no session exists is
 * dropped.
 */
package normetra

import android.webkit.JavascriptInterface
import app.common.Logger2
import app.common.ResultFactory
import app.web.plugin.AbstractWebPlugin
import app.webinit.AppInitializer
import app.callback.Callback
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import debugmodel.DebugEntity
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class DebugJsBridge : AbstractWebPlugin() {
    var debugSession: DebugEntity? = null

    override fun getName(): String {
        return "XSDebugApi"
    }

    override fun onPageUrlChanged(url: String) {
        // An empty URL keeps the current session; any other URL replaces it with a new, empty
        // entity.
        if (url.isNotEmpty()) {
            Logger2.debug(Logger2.getClassName(this) + " initLoading")
            debugSession = DebugEntity(url)
        }
    }

    fun injectLogSdk() {
        // If the asset cannot be read, readAsset returns an empty string and that is evaluated
        // instead.
        val javaScript = readAsset("XsLogSDK.js")
        webView.evaluateJavascript(javaScript, { s -> onLogInjected(s) })
    }

    /**
     * The evaluation result is ignored here, as in the other on...Injected callbacks.
     */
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

    /**
     * Releasing the entity and dropping the reference makes later bridge calls ignore their data.
     */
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
        // Nothing is injected before a non-empty URL has created a session; if the console is
        // null, no menu entry is added.
        if (debugSession != null) {
            injectLogSdk()
            injectPerformanceSdk()
            injectNetworkSdk()
            injectStorageSdk()
            webView.console?.addMenuAction(NormeTraTab(debugSession!!))
        }
    }

    @JavascriptInterface
    fun log(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        var method = params.get("method")?.asString
        if (method == null) {
            method = ""
        }
        var args = ""
        if (params.get("args")?.asString != null) {
            args = params.get("args")?.asString!!
        }
        // Stamped with the device's local clock at receipt, not with a time supplied by the page.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        if (debugSession != null) {
            debugSession?.addLog(DebugEntity.LogEntry(method, args, timestamp))
        }

    }

    @JavascriptInterface
    fun network(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Flattens one request record from params.data. Scalar fields go through asString, so a
        // value that is present but not a primitive throws rather than defaulting.
        var id = ""
        if (params.get("id")?.asString != null) {
            id = params.get("id")!!.asString!!
        }
        // A missing data object becomes an empty one, which leaves every field empty.
        val data = if (params.get("data")?.asJsonObject != null) params.get("data")?.asJsonObject!! else JsonObject()
        val url =
            if (data.get("url") != null && data.get("url")!!.asString != null) data.get("url")!!.asString!!
            else ""
        val method =
            if (data.get("method") != null && data.get("method")!!.asString != null) data.get("method")!!
                .asString!!
            else ""
        val readyState =
            if (data.get("readyState") != null && data.get("readyState")!!.asString != null) data.get("readyState")!!
                .asString!! else ""
        val status =
            if (data.get("status") != null && data.get("status")!!.asString != null) data.get("status")!!
                .asString!!
            else ""
        val startTime =
            if (data.get("startTime") != null && data.get("startTime")!!
                    .asString != null
            ) data.get("startTime")!!.asString!! else ""
        // Header, body and response fields keep their JSON text via toString, so the string value
        // abc is stored with its quotes as "abc", and an object is stored as serialized JSON.
        val requestHeader = if (data.get("requestHeader") != null) data.get(""
              + "requestHeader")!!.toString() else ""
        val postData = if (data.get("postData") != null) data.get("postData")!!
            .toString() else ""
        val costTime =
            if (data.get("costTime") != null && data.get("costTime")!!.asString != null) data.get("costTime")!!
                .asString!!
            else ""
        val header = if (data.get("header") != null) data.get("header")!!.toString() else ""
        val response = if (data.get("response") != null) data.get("response")!!.toString() else ""

        if (debugSession != null) {
            debugSession?.addNetwork(
              DebugEntity.NetworkInfo(id,url,method,readyState,status,startTime,requestHeader,
                    postData,costTime,header,response)
            )
        }

    }

    @JavascriptInterface
    fun performance(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Copies the page-timing figures from params as strings, each defaulting to empty when
        // absent; nothing is computed here, so total is whatever the page sent.
        val url =
            if (params.get("url") != null && params.get("url")!!.asString != null) params.get("url")!!.asString!!
            else ""
        val navigationStart =
            if (params.get("navigationStart") != null && params.get("navigationStart")!!
                    .asString != null
            ) params.get("navigationStart")!!.asString!! else ""
        val navigation =
            if (params.get("navigation") != null && params.get("navigation")!!
                    .asString != null
            ) params.get("navigation")!!.asString!! else ""
        val dns =
            if (params.get("dns") != null && params.get("dns")!!.asString != null) params.get("dns")!!.asString!!
            else ""
        val tcp =
            if (params.get("tcp") != null && params.get("tcp")!!.asString != null) params.get("tcp")!!.asString!!
            else ""
        val request =
            if (params.get("request") != null && params.get("request")!!.asString != null) params.get(
                "request"
            )!!.asString!! else ""
        val response =
            if (params.get("response") != null && params.get("response")!!.asString != null) params.get(
                "response"
            )!!.asString!! else ""
        val domComplete =
            if (params.get("domComplete") != null && params.get("domComplete")!!
                    .asString != null
            ) params.get("domComplete")!!.asString!! else ""
        val loadEvent =
            if (params.get("loadEvent") != null && params.get("loadEvent")!!.asString != null) params.get(
                "loadEvent"
            )!!.asString!! else ""
        val total =
            if (params.get("total") != null && params.get("total")!!.asString != null) params.get("total")!!
                .asString!!
            else ""
        if (debugSession != null) {
            debugSession?.addPerformance(DebugEntity.PerformanceEntity(url, navigationStart, navigation,
          dns,tcp,request,response,domComplete,loadEvent,total)
            )
        }
    }

    @JavascriptInterface
    fun storage(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Each call replaces the stored snapshot: the list is cleared and then refilled from
        // params.list.
        val arr = if (params.get("list")?.asJsonArray != null) params.get("list")!!.asJsonArray else JsonArray()
        // Outside a MiniProgramActivity the call returns before clearing, so the previous snapshot
        // stays.
        if (activity !is MiniProgramActivity) {
            return
        }
        if (debugSession != null) {
            debugSession?.clearStorage()
        }
        for (item in arr) {
            if (debugSession != null) {
                // Each item must be an object with type, name and value keys; a missing key gives
                // null from get, and the asString call then throws instead of defaulting.
                val type =
                    if (item.asJsonObject.get("type").asString != null) item.asJsonObject.get("type")
                        .asString!! else ""

                val name =
                    if (item.asJsonObject.get("name").asString != null) item.asJsonObject.get("name")
                        .asString!! else ""

                val value =
                    if (item.asJsonObject.get("value").asString != null) item.asJsonObject.get("value")
                        .asString!! else ""

                debugSession?.addStorage(DebugEntity.StorageEntity(type, name, value))

            }
        }
    }

    @JavascriptInterface
    fun updateTrackingEventId(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val eventId = params.get("eventId")?.asString
        if (eventId == null || eventId.isBlank()) {
            callBack.onResult(ResultFactory.failure("调用失败，eventId为空"))
            return
        }
        AppInitializer.instance
            .reportEvent(eventId)

        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * Reads the whole asset into a buffer sized by available and decodes it as UTF-8. An
     * IOException is printed and leaves the result empty, and a stream that was opened is closed
     * in finally.
     */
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
