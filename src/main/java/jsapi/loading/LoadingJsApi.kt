/*
 * Exposes loading and toast controls to web pages. Each method reads hint, duration or position
 * from the JSON params. It then schedules the UI call through MainThreadRunner and reports success
 * through the callback without waiting on any result from that call.
 */
package jsapi.loading

import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.MainThreadRunner
import app.common.ResultFactory
import com.google.gson.JsonObject
import toastview.ToastPosition
import app.toast.ToastManager
import app.web.plugin.AbstractWebPlugin
import com.ixmeto.library.entity.BaseResult

class LoadingJsApi : AbstractWebPlugin() {

    @JavascriptInterface
    fun dismissFullLoading(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // This undoes showFullLoading through the host. dismissLoading hides the ToastManager
        // toast instead, so each dismiss must match the show it follows.
        MainThreadRunner.runOnMain { host.finishLoading() }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun dismissLoading(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain { ToastManager.getInstance().hideToast() }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showError(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing key gives null, but an explicit JSON null or a non-primitive value makes
        // Gson's asString throw. A non-numeric duration makes asInt throw too.
        val hint = params["hint"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        // Toast-style calls with a null or empty hint fail through the callback and show nothing.
        if (hint.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure<Unit>("调用失败，hint 为空"))
            return
        }
        MainThreadRunner.runOnMain {
            ToastManager.getInstance().showError(
                activity,
                hint,
                duration
            )
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showFullLoading(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        // Only a missing hint falls back to the default text, so an empty hint is shown as given.
        val message = hint ?: "加载中"
        MainThreadRunner.runOnMain {
            // The host flag is set before showLoading is called with force set, and both run in
            // the same main-thread task.
            host.showFullLoading = true
            host.showLoading(msg = message, force = true)
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showInfo(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure<Unit>("调用失败，hint 为空"))
            return
        }
        MainThreadRunner.runOnMain {
            ToastManager.getInstance().showInfo(
                activity,
                hint,
                duration
            )
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showLoading(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        // This is the same fallback as showFullLoading, but the loading goes through ToastManager,
        // so dismissLoading clears it.
        val message = hint ?: "加载中"
        MainThreadRunner.runOnMain {
            ToastManager.getInstance().showLoading(
                activity,
                message
            )
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showSuccess(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure<Unit>("调用失败，hint 为空"))
            return
        }
        MainThreadRunner.runOnMain {
            ToastManager.getInstance().showSuccess(
                activity,
                hint,
                duration
            )
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun showToast(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        val position = params["position"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure<Unit>("调用失败，hint 为空"))
            return
        }
        // It is assigned once and captured by the main-thread lambda below.
        var pos: ToastPosition
        // Matching is case-sensitive, so "top", null or any other text gives CENTER.
        pos = if (position == "Top") {
            ToastPosition.TOP
        } else if (position == "Bottom") {
            ToastPosition.BOTTOM
        } else {
            ToastPosition.CENTER
        }
        MainThreadRunner.runOnMain {
            ToastManager.getInstance().showAtPosition(
                activity,
                hint,
                pos,
                duration
            )
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    override fun getName(): String {
        // This is the plugin name this class reports, which differs from the class name.
        return "XSLoadApi"
    }
}
