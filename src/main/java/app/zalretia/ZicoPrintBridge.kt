/*
 * Lets page JavaScript run a batch of printer commands in order through one call. invokeMethod
 * rejects a missing or empty "data" array. dispatchCommand then takes the first {action, params}
 * object and runs it on a driver. On a 0 result it removes that object and recurses, and an
 * emptied array reports success.
 */
package app.zalretia

import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.Logger2
import app.common.ResultFactory
import app.web.plugin.AbstractWebPlugin
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult

/**
 * ZicoPrint 小票机 JS 接口
 */
class ZicoPrintBridge : AbstractWebPlugin() {

    override fun getName(): String {
        return "XSZicoPrintApi"
    }

    @JavascriptInterface
    fun invokeMethod(
        params: JsonObject,
        callBack: Callback<BaseResult<Unit>>,
    ) {
        val arr: JsonArray = params.get("data")?.asJsonArray ?: JsonArray()
        if (arr.isEmpty()) {
            callBack.invoke(ResultFactory.failure("调用失败，data 为空"))
            return
        }
        dispatchCommand(arr, callBack)
    }

    /**
     * 依次执行 data 中的指令，每条成功后移除并继续执行下一条
     */
    private fun dispatchCommand(
        arr: JsonArray,
        callBack: Callback<BaseResult<Unit>>,
    ) {
        if (arr.isEmpty()) {
            callBack.invoke(ResultFactory.success(Unit))
            return
        }
        val obj: JsonObject = arr.first().asJsonObject
        val action = obj.get("action")?.asString ?: ""
        val params: JsonObject = obj.get("params")?.asJsonObject ?: JsonObject()
        // If the second of three commands returns -1, the batch fails naming that action, and the
        // third never runs.
        createPrinter().dispatch(action, params) { i ->
            if (i == 0) {
                Logger2.info("ZicoPrint 调用 $action 成功")
                // Removing before recursing is what moves the batch forward; without it the same
                // head command would run again on every pass.
                arr.remove(obj)
                dispatchCommand(arr, callBack)
            } else {
                callBack.invoke(ResultFactory.failure("调用 $action 失败，请检查调用方式"))
            }
        }
    }

    /**
     * Each command gets a new driver, and with it a new ZicoPrinter.
     */
    private fun createPrinter() = ZicoPrintDriver(activity)
}
