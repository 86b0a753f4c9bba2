/*
 * Lets a web page check and request Android permissions by name. Each name becomes a permission
 * object through PermissionFactory. Both methods answer only through the callback, and they return
 * an error result when input is missing.
 */
package app.bridge.permission

import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.permission.PermissionFactory
import app.web.plugin.AbstractWebPlugin
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult

class XSPermissionApi : AbstractWebPlugin() {

    override fun getName(): String
        = "XSPermissionApi"



    @JavascriptInterface
    fun checkPermission(params: JsonObject, callBack: Callback<BaseResult<Map<String, Any>>>) {
        val typeList = params.get("typeList")?.asJsonArray
        // A missing key and an empty array both end here, before any work is posted to the main
        // thread.
        if (typeList == null || typeList.isEmpty) {
            callBack(ResultFactory.error("调用失败，typeList 为空"))
            return
        }
        MainThreadRunner.runOnMain {
            val result = HashMap<String, Any>()
            typeList.forEach { type ->
                val typeName = type.asString ?: ""
                val permission = PermissionFactory.createPermission(typeName)
                // Unknown names become false instead of failing the call, so a list with one known
                // and one unknown name still succeeds. A repeated name leaves a single map entry.
                if (permission == null) {
                    result[typeName] = false
                } else {
                    result[typeName] = permission.isGranted(activity)
                }
            }
            callBack(ResultFactory.success(result))
        }
    }

    @JavascriptInterface
    fun getPermission(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val type = params.get("type")?.asString
        if (type.isNullOrEmpty()) {
            callBack(ResultFactory.error("调用失败，type 为空"))
            return
        }
        // isSetting is optional, defaults to false, and is passed on as the needDialog flag of
        // requestPermission.
        val needDialog = params.get("isSetting")?.asBoolean ?: false
        val permission = PermissionFactory.createPermission(type)
        if (permission == null) {
            callBack(ResultFactory.error("未知权限"))
            return
        }
        permission.requestPermission(activity, needDialog) { granted ->
            if (granted) {
                callBack(ResultFactory.success(Unit))
            } else {
                callBack(ResultFactory.error("$type 权限获取失败"))
            }
        }
    }
}
