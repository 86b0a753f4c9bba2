/*
 * Exposes device features to web pages as a plugin. Each method takes a JsonObject of parameters,
 * checks it, performs one platform action and reports a BaseResult through the callback. Invalid
 * input returns early with a failure result. Work that touches windows or shows a dialog runs
 * inside MainThreadRunner.runOnMain, so its callback fires later from that block. setShortcuts
 * instead builds its list on a Default-dispatcher coroutine. Brightness is the only setting
 * written to shared state: it goes to AppConfig.screenBrightness and to every activity in
 * AppInitializer.activities.
 */
package app.resids

import com.blankj.utilcode.util.BrightnessUtils
import com.scottyab.rootbeer.RootBeer
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.callback.Callback
import app.common.ClipboardUtils
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.common.ToastHelper
import app.ui.LoadingDialog
import app.web.plugin.AbstractWebPlugin
import appconfig.AppConfig
import app.webinit.AppInitializer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceApi: AbstractWebPlugin() {
    override fun getName(): String {
        return "XSDeviceApi"
    }

    /**
     * 振动
     */
    @JavascriptInterface
    fun vibrate(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing time defaults to 15 ms. The accepted range is 0..1000 inclusive, so 1000
        // passes and 1001 fails.
        val time: Long = params.get("time")?.asLong?:15L
        if(time < 0){
            callBack.onResult(ResultFactory.failure("time 参数不能小于 0"))
            return
        }
        if(time > 1000){
            callBack.onResult(ResultFactory.failure("time 参数不能大于 1000"))
            return
        }
        val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Without this check, devices with no vibrator would still receive a success result.
        if(!vibrator.hasVibrator()){
            callBack.onResult(ResultFactory.failure("当前设备无振动器"))
            return
        }
        vibrator.vibrate(time)
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 获取屏幕亮度参数
     */
    @JavascriptInterface
    fun getScreenBrightness(params: JsonObject, callBack: Callback<BaseResult<Map<String,Any>>>) {
        val data = mutableMapOf<String,Any>()
        // Dividing by 255f turns the utility's 0–255 reading into the same 0–1 scale that
        // setScreenBrightness accepts. For example, a reading of 128 is reported as about 0.502.
        data["value"] = BrightnessUtils.getWindowBrightness(activity.window)/255f
        callBack.onResult(ResultFactory.success(data))
    }

    /**
     * 设置屏幕亮度参数
     */
    @JavascriptInterface
    fun setScreenBrightness(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing value fails here. The checks below allow 0 and 1 themselves, so only values
        // outside 0..1 are rejected.
        val value = params.get("value")?.asFloat
        if(value == null){
            callBack.onResult(ResultFactory.failure("调用失败，value 为空"))
            return
        }
        if(value < 0){
            callBack.onResult(ResultFactory.failure("value 参数不能小于 0"))
            return
        }
        if(value > 1){
            callBack.onResult(ResultFactory.failure("value 参数不能大于 1"))
            return
        }
        // Window attributes must be changed on the main thread. The value is saved in AppConfig
        // before the loop, and success is reported only after every listed activity has been
        // updated.
        MainThreadRunner.runOnMain {
            AppConfig.screenBrightness = value
            //修改当前页面
            for (activity in AppInitializer.activities){
                val window = activity.window
                val layoutParams = window.attributes
                layoutParams.screenBrightness = value
                // Writing the LayoutParams back to window.attributes is what makes the window
                // apply the change; editing the object alone has no visible effect.
                window.attributes = layoutParams
            }
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 打开地图详情页
     */
    @JavascriptInterface
    fun openMapApp(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Both coordinates stay strings and are passed on unparsed; only null or empty values are
        // rejected. A missing tencentReferer becomes an empty string.
        val longitude = params.get("longitude")?.asString
        val latitude = params.get("latitude")?.asString
        val tencentReferer = params.get("tencentReferer")?.asString ?: ""
        if (longitude.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，longitude 为空"))
            return
        }
        if (latitude.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，latitude 为空"))
            return
        }
        MapLauncher.openMap(activity, longitude, latitude, tencentReferer)
        // Success is reported as soon as MapLauncher.openMap returns.
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 打开系统详情页面
     */
    @JavascriptInterface
    fun openSetting(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        try {
            val intent = Intent()
            // Opens the application-details settings screen for this app's own package via a
            // "package:" URI.
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.parse("package:" + activity.packageName)
            activity.startActivity(intent)
        }catch (e:Exception){
            e.printStackTrace()
            // A launch failure only shows a toast. The callback after the catch still reports
            // success either way.
            ToastHelper.showToast(activity, "跳转设置界面失败,请手动去打开")
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 打系统设置页面
     */
    @JavascriptInterface
    fun openSystemSetting(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        try {
            val intent = Intent()
            // Targets the settings activity by explicit component name, so the call depends on
            // that package and class existing on the device. Failure is handled as in openSetting:
            // toast, then success.
            val cn = ComponentName("com.android.settings", "com.android.settings.Settings")
            intent.component = cn
            intent.action = Intent.ACTION_VIEW
            activity.startActivity(intent)
        }catch (e:Exception){
            e.printStackTrace()
            ToastHelper.showToast(activity, "跳转设置界面失败,请手动去打开")
        }
        callBack.onResult(ResultFactory.success(Unit))
    }


    /**
     * 读取剪切板
     */
    @JavascriptInterface
    fun readClipBoard(params: JsonObject, callBack: Callback<BaseResult<Map<String,Any>>>) {
        val data = mutableMapOf<String,Any>()
        // The clipboard text is returned under the key "content".
        data["content"] = ClipboardUtils.readClipboard(applicationContext)
        callBack.onResult(ResultFactory.success(data))
    }

    /**
     * 写入剪切板
     */
    @JavascriptInterface
    fun writeClipBoard(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val content = params.get("content")?.asString
        // An empty string is rejected the same way as a missing one.
        if(content.isNullOrEmpty()){
            callBack.onResult(ResultFactory.failure("调用失败，content 为空"))
            return
        }
        ClipboardUtils.copyToClipboard(applicationContext,content)
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 隐藏键盘
     */
    @JavascriptInterface
    fun hideKeyboard(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // The webView is given focus first, and its window token is the one passed to the input
        // method manager to hide the keyboard.
        webView.requestFocus(View.FOCUS_DOWN)
        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(webView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        callBack.onResult(ResultFactory.success(Unit))

    }

    /**
     * 设置屏幕是否常亮
     */
    @JavascriptInterface
    fun setKeepScreenOn(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing keepScreenOn fails. A non-boolean value is handled by Gson's asBoolean.
        val keepScreenOn = params.get("keepScreenOn")?.asBoolean
        if(keepScreenOn == null){
            callBack.onResult(ResultFactory.failure("调用失败，keepScreenOn 为空"))
            return
        }
        // Unlike brightness, this flag is set or cleared only on the current activity's window.
        MainThreadRunner.runOnMain {
            if(keepScreenOn){
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }else{
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 拨号
     */
    @JavascriptInterface
    fun makePhoneCall(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val phone = params.get("phone")?.asString
        if(phone.isNullOrEmpty()){
            callBack.onResult(ResultFactory.failure("调用失败，phone 为空"))
            return
        }
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // number is inserted into the tel: URI as given, e.g. "123" becomes "tel:123".
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone}"))
        activity.startActivity(intent)
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 启动指定的应用
     */
    @JavascriptInterface
    fun openApp(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // Unlike openBrowser, a launch failure here is reported as a failure result instead of a
        // toast.
        val scheme = params.get("scheme")?.asString
        if (scheme.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，scheme 为空"))
            return
        }
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val uri = Uri.parse(scheme)
            intent.data = uri
            activity.startActivity(intent)
            // Success is reported only if startActivity returns without throwing.
            callBack.onResult(ResultFactory.success(Unit))
        }catch (e:Exception){
            e.printStackTrace()
            callBack.onResult(ResultFactory.failure("跳转外部应用失败，请检查 scheme 是否正确，或对应 App 是否安装"))
        }
    }

    /**
     * 打开外部浏览器
     */
    @JavascriptInterface
    fun openBrowser(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val url = params.get("url")?.asString
        if (url.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.failure("调用失败，url 为空"))
            return
        }
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val uri = Uri.parse(url)
            intent.data = uri
            activity.startActivity(intent)
        }catch (e:Exception){
            e.printStackTrace()
            // The callback below still reports success after this toast.
            ToastHelper.showToast(activity, "跳转外部浏览器失败,请手动去打开")
        }
        callBack.onResult(ResultFactory.success(Unit))
    }

    /**
     * 设置桌面快捷方式
     */
    @JavascriptInterface
    fun setShortcuts(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing shortcutList is treated as empty. An empty list removes all dynamic shortcuts
        // and reports success at once.
        val shortcutList = params.get("shortcutList")?.asJsonArray?:JsonArray()
        if(shortcutList.isEmpty){
            //清除所有动态
            ShortcutManagerCompat.removeAllDynamicShortcuts(applicationContext)
            callBack.onResult(ResultFactory.success(Unit))
            return
        }
        // The list is built off the main thread, so the callback at the end is invoked from a
        // Default-dispatcher thread.
        CoroutineScope(Dispatchers.Default).launch {
            val shortcutInfoList = mutableListOf<ShortcutInfoCompat>()
            for(index in 0 until shortcutList.size()){
                // Each element must be a JSON object, since the cast throws for anything else.
                val shortcut = shortcutList[index] as JsonObject
                val iconName = shortcut["icon"]?.asString?:""
                // The icon name must match an IconType enum name exactly. A missing or unknown
                // name, e.g. "scan" in lowercase, falls back to IconType.Default.
                val shortcutIcon = when(iconName){
                    IconType.Scan.name -> IconType.Scan.iconRes
                    IconType.Order.name -> IconType.Order.iconRes
                    IconType.ShopCart.name -> IconType.ShopCart.iconRes
                    else -> IconType.Default.iconRes
                }
                val label = shortcut["label"]?.asString?:""
                val scheme = shortcut["scheme"]?.asString?:""
                // A missing scheme gives an intent whose data is Uri.parse of an empty string.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme))
                // IDs come from list position, so the first entry is "shortcut0" and the third is
                // "shortcut2". setDynamicShortcuts then replaces the whole previous dynamic set
                // with this list.
                val shortcutinfo = ShortcutInfoCompat.Builder(applicationContext, "shortcut${index}")
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIntent(intent)
                    .setIcon(
                        IconCompat.createWithResource(
                            applicationContext,
                            shortcutIcon
                        )
                    )
                    .build()
                shortcutInfoList.add(shortcutinfo)
            }
            ShortcutManagerCompat.setDynamicShortcuts(applicationContext, shortcutInfoList)
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * 获取缓存大小
     */
    @JavascriptInterface
    fun getCacheSize(params: JsonObject, callBack: Callback<BaseResult<Map<String,Any>>>) {
        val size = CacheUtils.getSize(applicationContext)
        val data = mutableMapOf<String, Any>()
        // The value from CacheUtils.getSize is returned unchanged under the key "size".
        data["size"] = size
        callBack.onResult(ResultFactory.success(data))
    }


    /**
     * 清除缓存
     */
    @JavascriptInterface
    fun cleanCache(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        MainThreadRunner.runOnMain {
            // The dialog is shown, the cache is cleared and the dialog is dismissed, all in the
            // same main-thread block. Success is reported after the dismissal.
            val cacheLoadingDialog = LoadingDialog(activity)
            cacheLoadingDialog.show()
            CacheUtils.clear(applicationContext)
            cacheLoadingDialog.dismiss()
            callBack.onResult(ResultFactory.success(Unit))
        }
    }

    /**
     * root 检测
     */
    @JavascriptInterface
    fun checkRoot(params: JsonObject, callBack: Callback<BaseResult<Map<String,Any>>>) {
        val rootChecker = RootBeer(applicationContext)
        val data = mutableMapOf<String, Any>()
        // The RootBeer detection result is returned as a boolean under the key "isRooted".
        data["isRooted"] = rootChecker.isRooted
        callBack.onResult(ResultFactory.success(data))
    }

}
