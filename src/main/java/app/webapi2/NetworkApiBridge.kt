/*
 * Exposes network features to web pages as a JS plugin: generic HTTP requests, multipart file
 * upload, file download and queries for the network type and IP address. Each method reads its
 * arguments from a Gson JsonObject, answers through the supplied Callback with a BaseResult built
 * by ResultFactory, and returns early with a failure on a missing argument. Download and upload
 * switch to the main thread to show a LoadingDialog, which their network callbacks dismiss once
 * they have reported the result. The actual transfers go through NetworkClient.
 */
package app.webapi2

import android.webkit.JavascriptInterface
import app.common.NetworkClient
import app.common.JsonUtils
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.ui.LoadingDialog
import app.web.plugin.AbstractWebPlugin
import app.callback.Callback
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.BaseResult
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.HashMap

/**
 * 网络相关的 JS 插件：发起请求、上传文件、下载文件以及查询网络类型和 IP 地址
 */
class NetworkApiBridge : AbstractWebPlugin() {

    /**
     * Only GET, compared case-insensitively, is sent as GET; any other method string, for example
     * "put", is sent as POST. timeout defaults to 30 when absent.
     */
    @JavascriptInterface
    fun request(params: JsonObject, callBack: Callback<BaseResult<Any>>){
        //获取参数
        val url = params.get("url")?.asString
        val method = params.get("method")?.asString ?: "POST"
        val headers = params.get("headers")?.asJsonObject
        val jsonObject = params.get("params")?.asJsonObject
        val timeout =params.get("timeout")?.asInt ?: 30

        // 手动校验必传参数
        if (url.isNullOrEmpty()){
            // Only url is required; headers and params may be absent.
            callBack.onResult(ResultFactory.failure("调用失败，url 为空"))
            return
        }

        // 将 JsonObject 转换为 Map
        val headersMap: Map<String, String> = JsonUtils.fromJson(
            headers.toString(),
            object : TypeToken<Map<String, String>>() {}.type
        ) ?: emptyMap()

        // 未传 params 时按空对象处理
        if (method.equals("GET", ignoreCase = true)) {
            // A missing params object is sent as the empty JSON object "{}". When the header
            // conversion yields null, the headers map is empty.
            NetworkClient.requestWithTimeout("GET",headersMap,JSONObject(jsonObject?.toString() ?: "{}"),url,timeout,object : okhttp3.Callback{
                override fun onFailure(call: Call, e: IOException) {
                    callBack.onResult(ResultFactory.failure("请求失败：$e"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // A null body becomes an empty string before it is parsed.
                    val responseData = response.body?.string() ?: ""
                    // The status code is not read, so any response that arrives is reported as
                    // success with the body parsed as generic JSON.
                    callBack.onResult(ResultFactory.success(JsonUtils.fromJson(responseData,object : TypeToken<Any>() {}.type)))
                }
            })
        } else {
            // Same as the GET branch except for the method string.
            NetworkClient.requestWithTimeout("POST",headersMap,JSONObject(jsonObject?.toString() ?: "{}"),url,timeout,object : okhttp3.Callback{
                override fun onFailure(call: Call, e: IOException) {
                    callBack.onResult(ResultFactory.failure("请求失败：$e"))
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body?.string() ?: ""
                    callBack.onResult(ResultFactory.success(JsonUtils.fromJson(responseData,object : TypeToken<Any>() {}.type)))
                }
            })
        }
    }

    @JavascriptInterface
    fun downloadFile(params: JsonObject, callBack: Callback<BaseResult<Any>>) {
        //获取参数
        val fileUrl = params.get("fileUrl")?.asString

        // Only fileUrl is read; an empty or missing value fails at once.
        if (fileUrl.isNullOrEmpty()){
            callBack.onResult(ResultFactory.failure("调用失败，url 为空"))
            return
        }

        // The dialog is created on the main thread, and the download is started from there.
        MainThreadRunner.runOnMain {
            val loadingDialog = LoadingDialog(activity)
            loadingDialog.show()
            // Files go to the app's external files directory, or to an empty path when that
            // directory is unavailable.
            NetworkClient.downloadFile(activity, fileUrl,activity.getExternalFilesDir("")?.absolutePath ?: "",object : NetworkClient.DownloadCallback {
                override fun onProgress(percent: Int) {
                    loadingDialog.setProgress(percent)
                }

                override fun onSuccess(path: String?) {
                    loadingDialog.dismiss()
                    // A success with an empty or null path is still reported as a failure.
                    if (path.isNullOrEmpty()){
                        callBack.onResult(ResultFactory.failure("下载失败，请重试"))
                        return
                    }
                    // On success the page receives {"path": <local file path>}.
                    val result = HashMap<String, Any>()
                    result["path"] = path
                    callBack.onResult(ResultFactory.success(result))
                }

                // The failure is reported before the dialog is dismissed.
                override fun onFailure() {
                    callBack.onResult(ResultFactory.failure("下载失败，请重试"))
                    loadingDialog.dismiss()
                }
            })
        }
    }

    @JavascriptInterface
    fun uploadFile(params: JsonObject, callBack: Callback<BaseResult<Any>>) {
        //获取参数
        val url = params.get("url")?.asString
        val headers = params.get("headers")?.asJsonObject
        val jsonObject = params.get("params")?.asJsonObject

        val fileName =params.get("fileName")?.asString
        val filePath =params.get("filePath")?.asString
        val fileKey =params.get("fileKey")?.asString
        // The loading dialog is shown unless needLoading is explicitly false.
        val needLoading =params.get("needLoading")?.asBoolean ?: true

        // 手动校验必传参数
        if (url.isNullOrEmpty()){
            // The checks run in the order url, fileKey, filePath, fileName, file existence, then
            // the private-directory rule, and the first one that fails is the one reported.
            callBack.onResult(ResultFactory.failure("调用失败，url 为空"))
            return
        }

        if (fileKey.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，fileKey 为空"))
            return
        }

        if (filePath.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，filePath 为空"))
            return
        }

        if (fileName.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，fileName 为空"))
            return
        }

        if (!File(filePath).exists()) {
            callBack.onResult(ResultFactory.failure("文件不存在"))
            return
        }

        // 应用私有目录（数据库、配置等）下的文件不可上传，缓存目录除外
        val canonicalPath = File(filePath).canonicalPath
        // Canonical paths resolve ".." and symbolic links before the comparison. For example, with
        // dataDir /data/user/0/pkg, the path /data/user/0/pkg/cache/../databases/x.db resolves
        // into databases and is rejected, while /data/user/0/pkg/cache/a.jpg is allowed. The
        // appended separator keeps a sibling such as /data/user/0/pkg2 from matching.
        if (canonicalPath.startsWith(File(activity.applicationInfo.dataDir).canonicalPath + File.separator)
            && !canonicalPath.startsWith(activity.cacheDir.canonicalPath + File.separator)) {
            callBack.onResult(ResultFactory.failure("调用失败，不能上传应用私有文件"))
            return
        }

        // Header conversion, body building and the upload all happen inside this main-thread
        // block, after the dialog is shown.
        MainThreadRunner.runOnMain {
            var dialog: LoadingDialog? = null
            if (needLoading){
                dialog = LoadingDialog(activity)
                dialog.show()
            }

            // 将 JsonObject 转换为 Map
            val headersMap: Map<String, String> = JsonUtils.fromJson(
                headers.toString(),
                object : TypeToken<Map<String, String>>() {}.type
            ) ?: emptyMap()

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

            // The file part comes first, under fileKey with the given fileName and
            // NetworkClient.formType as its media type.
            multipartBuilder.addFormDataPart(fileKey, fileName, File(filePath).asRequestBody(NetworkClient.formType))
            // 添加其他字段
            if (jsonObject != null) {
                for (entry in jsonObject.entrySet()) {
                    val key = entry.key ?: ""
                    // Each entry of params becomes a plain text form field, read with asString.
                    val value = entry.value.asString ?: ""
                    multipartBuilder.addFormDataPart(key, value)
                }
            }

            val requestBody = multipartBuilder.build()

            NetworkClient.upload(activity,url,headersMap,requestBody,object : okhttp3.Callback {
                // dialog is null when needLoading was false, so the safe call skips the dismiss.
                override fun onFailure(call: Call, e: IOException) {
                    callBack.onResult(ResultFactory.failure("图片上传失败：$e"))
                    dialog?.dismiss()
                }

                // As with request, the status code is not checked; the parsed body is returned as
                // success, and the dialog is closed after the callback.
                override fun onResponse(call: Call, response: Response) {
                    val responseData = response.body?.string() ?: ""
                    callBack.onResult(ResultFactory.success(JsonUtils.fromJson(responseData,object : TypeToken<Any>() {}.type)))
                    dialog?.dismiss()
                }
            })
        }
    }

    @JavascriptInterface
    fun getNetworkType(params: JsonObject, callBack: Callback<BaseResult<Any>>){
        // The 2G to 5G types all map to "cellular". Any type not listed, such as ethernet or
        // unknown, maps to "unknown". The result is {"type": value}.
        val networkType = when (NetworkUtils.getNetworkType()) {
            NetworkUtils.NetworkType.NETWORK_NO -> "none"
            NetworkUtils.NetworkType.NETWORK_2G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_4G, NetworkUtils.NetworkType.NETWORK_5G -> "cellular"
            NetworkUtils.NetworkType.NETWORK_WIFI -> "wifi"
            else -> "unknown"
        }

        val result = HashMap<String, Any>()
        result["type"] = networkType
        callBack.onResult(ResultFactory.success(result))
    }

    @JavascriptInterface
    fun getNetworkIPAddress(params: JsonObject, callBack: Callback<BaseResult<Any>>) {
        // true asks the library for an IPv4 address.
        val ipAddress: String = NetworkUtils.getIPAddress(true)

        // Answers with {"ip": address}; params is not read.
        val result = HashMap<String, Any>()
        result["ip"] = ipAddress
        callBack.onResult(ResultFactory.success(result))
    }

    // 插件名称
    override fun getName(): String = "XSNetworkApi"
}
