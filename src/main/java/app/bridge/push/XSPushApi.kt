/*
 * Connects a push SDK to a web page. initPush picks the server address for an environment and
 * starts the SDK, and bindUser and unbindUser check their fields before passing them on. onBind
 * prepares a lazy coroutine that collects PushService.eventFlow. Only registerPushListener starts
 * it, and onDestroy cancels it. Each event becomes a string map that sendEvent passes to the
 * page's JavaScript handler.
 */
package app.bridge.push

import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.AppInfo
import app.common.JsonUtils
import app.common.MainThreadRunner
import app.common.ResultFactory
import id.PushService
import app.web.plugin.AbstractWebPlugin
import app.web.plugin.PluginHost
import com.google.gson.JsonObject
import com.ixmeto.library.container.XsWebView
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class XSPushApi : AbstractWebPlugin() {

    override fun getName(): String
        = "XSPushApi"

    private val releaseUrl = "https://msgbox.mall.example/"

    private val preUrl = "https://msgbox-pre.mall.example/"

    private val testUrl = "http://msgbox-test.mall.example/"

    private val uatUrl = "http://uatmsgbox.mall.example/"

    /**
     * Lazy event collector for the bound page. Clearing it in onDestroy lets a later onBind build
     * a fresh job instead of keeping a cancelled one.
     */
    private var pushJob: Job? = null

    override fun onDestroy() {
        super.onDestroy()
        pushJob?.cancel()
        pushJob = null
    }

    override fun onBind(api: PluginHost) {
        super.onBind(api)
        // Activity 恢复时，创建懒启动的推送事件监听任务（已有则沿用），由 registerPushListener 启动
        pushJob = pushJob ?: mainScope.launch(start = CoroutineStart.LAZY) {
            // The WebView is captured at bind time, so events go to the page that was hosted when
            // the job was created.
            collectPushEvents(api.getWebView())
        }
    }


    /**
     * 初始化推送
     */
    @JavascriptInterface
    fun initPush(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val appId = params.get("appId")?.asString
        val isRelease = params.get("isRelease")?.asBoolean ?: true
        val env = params.get("env")?.asString ?: ""
        if (appId.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，appId 为空"))
            return
        }
        // isRelease defaults to true. Without env, true picks the release host and false picks the
        // uat host. A non-empty env overrides isRelease, so isRelease=false with env="pre" ends at
        // preUrl.
        var bizUrl: String? = if (isRelease) releaseUrl else uatUrl
        if (env.isNotEmpty()) {
            bizUrl =
                when (env) {
                    "release" -> releaseUrl
                    "pre" -> preUrl
                    "test" -> testUrl
                    "uat" -> uatUrl
                    else -> {
                        // Any other env value, including a different case such as "Release", fails
                        // the call and leaves the SDK uninitialised.
                        val errorResult =
                            "调用失败，env 传值范围不正确，请传 release、pre、test、uat 中的一个"
                        callBack(ResultFactory.error(errorResult))
                        return
                    }
                }
        }
        PushService.instance.initPushSdk(
            applicationContext,
            baseUrl = bizUrl,
            pushAppId = appId,
            appVersion = AppInfo.getVersionName(applicationContext),
            heartbeatInterval = 30
        )
        // Success is reported as soon as initPushSdk has been called, without checking any result
        // from the SDK.
        callBack(ResultFactory.success(Unit))
    }

    /**
     * 绑定使用方信息
     */
    @JavascriptInterface
    fun bindUser(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val userId = params.get("userId")?.asString
        val bizType = params.get("bizType")?.asString
        val token = params.get("token")?.asString
        // Fields are checked in order, and the first empty one names the error. An empty string
        // counts as missing, the same as an absent key. unbindUser repeats these checks.
        if (userId.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，userId 为空"))
            return
        }

        if (bizType.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，bizType 为空"))
            return
        }

        if (token.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，token 为空"))
            return
        }

        PushService.instance.bindUser(userId, bizType, token)
        callBack(ResultFactory.success(Unit))
    }

    /**
     * 取消绑定使用方信息
     */
    @JavascriptInterface
    fun unbindUser(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val userId = params.get("userId")?.asString
        val bizType = params.get("bizType")?.asString
        val token = params.get("token")?.asString
        if (userId.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，userId 为空"))
            return
        }

        if (bizType.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，bizType 为空"))
            return
        }

        if (token.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，token 为空"))
            return
        }

        PushService.instance.unbindUser(userId, bizType, token)
        callBack(ResultFactory.success(Unit))
    }

    /**
     * 注册推送监听
     */
    @JavascriptInterface
    fun registerPushListener(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Joining the lazy job is what starts it. The launched coroutine then stays suspended for
        // as long as the flow is collected. Calling this again joins the running job rather than
        // starting a second collector. If onBind has not run, pushJob is null and nothing starts.
        mainScope.launch {
            pushJob?.join()
        }
        // Success is reported at once, whether or not a job existed to start.
        callBack(ResultFactory.success(Unit))
    }


    /**
     * Each handled event becomes a flat string map. A null message or field becomes an empty
     * string, and events of any other type send nothing.
     */
    private suspend fun collectPushEvents(webView: XsWebView) {
        PushService.instance.eventFlow
            .onEach { event ->
                when (event) {
                    is PushService.PushEvent.OnReceiveMessageData -> {
                        val message = event.msg
                        val map = HashMap<String, String>()
                        map["taskId"] = message?.getTaskId() ?: ""
                        map["messageId"] = message?.getMessageId() ?: ""
                        map["payloadId"] = message?.getPayloadId() ?: ""
                        map["payload"] = message?.getPayload() ?: ""
                        sendEvent(webView, "XSPushApi.onReceiveMessageData", map)
                    }
                    is PushService.PushEvent.OnReceiveClientId -> {
                        val map = HashMap<String, String>()
                        map["clientId"] = event.clientId
                        sendEvent(webView, "XSPushApi.onReceiveClientId", map)
                    }
                    is PushService.PushEvent.OnNotificationMessageArrived -> {
                        val data = event.msg
                        val map = HashMap<String, String>()
                        map["taskId"] = data?.getTaskId() ?: ""
                        map["messageId"] = data?.getMessageId() ?: ""
                        map["title"] = data?.getTitle() ?: ""
                        map["content"] = data?.getContent() ?: ""
                        sendEvent(webView, "XSPushApi.onNotificationMessageArrived", map)
                    }
                    is PushService.PushEvent.OnNotificationMessageClicked -> {
                        val data = event.msg
                        val map = HashMap<String, String>()
                        map["taskId"] = data?.getTaskId() ?: ""
                        map["messageId"] = data?.getMessageId() ?: ""
                        map["title"] = data?.getTitle() ?: ""
                        map["content"] = data?.getContent() ?: ""
                        sendEvent(webView, "XSPushApi.onNotificationMessageClicked", map)
                    }
                }
            }
            .collect()
    }

    /**
     * The page receives one argument: the map wrapped in a success result and turned into a JSON
     * string. The handler call goes through MainThreadRunner.runOnMain.
     */
    private fun sendEvent(webView: XsWebView, funName: String, params: Map<String, String>) {
        MainThreadRunner.runOnMain {
            webView.callHandler(
                funName,
                arrayOf(JsonUtils.toJson(ResultFactory.success(params)))
            )
        }
    }
}
