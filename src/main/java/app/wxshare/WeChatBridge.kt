/*
 * Exposes WeChat Open SDK operations to web pages as a JavaScript plugin: setting the app id,
 * launching a mini program, requesting payment, and sharing text, images, files, music, video, web
 * pages and mini-program cards. Each entry point first checks that WeChat is installed and that
 * WxApiHolder holds an API. It then validates its JSON arguments and answers through the callback
 * with a failure as soon as one check fails. Text, music, video and mini-program launches build
 * the request on the calling thread and report the sendReq result at once. File, image,
 * mini-program-card and web shares hand the prepared message to helper actions on a downloader, a
 * thread or a coroutine. Payment results arrive later through a local broadcast caught by
 * PayResultReceiver.
 */
package app.wxshare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.callback.Callback
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.ixmeto.library.entity.BaseResult
import app.common.BitmapUtils
import app.common.FileDownloader
import app.common.Logger2
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.common.ToastHelper
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.web.plugin.AbstractWebPlugin
import app.ui.LoadingDialog
import app.wxapi.WxApiHolder
import wechat.WxShareFiles
import java.io.ByteArrayOutputStream
import java.util.HashMap
import kotlin.concurrent.thread

class WeChatBridge : AbstractWebPlugin() {

    /**
     * Holds the receiver registered by the latest requestPayment call. It is replaced on each
     * payment and unregistered in onDestroy, so at most one payment callback from this plugin is
     * listening at a time.
     */
    private var payReceiver: PayResultReceiver? = null

    /**
     * Unregisters the pending payment receiver, if any, so the broadcast manager stops holding the
     * page callback once the plugin is destroyed. The field itself is left set.
     */
    override fun onDestroy() {
        super.onDestroy()
        payReceiver?.let {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(it)
        }
    }

    /**
     * This is the name the failure messages below refer to when they ask the page to call
     * XSWxApi.initWx.
     */
    override fun getName(): String {
        return "XSWxApi"
    }

    @JavascriptInterface
    fun initWx(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        // A missing key and an empty string both fail here. WxApiConfig keeps the id, and
        // requestPayment later reads it back for PayReq.appId.
        val appId = args["appId"]?.asString
        if (appId.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，appId 为空"))
            return
        }
        WxApiConfig.init(applicationContext, appId)
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun openMiniProgram(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        // The install check runs before the API check, and only the not-installed case also shows
        // a toast. The same two guards open every share and payment method below.
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        val userName = args["userName"]?.asString
        if (userName.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，userName 为空"))
            return
        }

        // A missing type falls back to the release name and a missing path to an empty string. An
        // unrecognised type name also ends up as 0 in miniProgramTypeToInt.
        val type = args["miniprogramType"]?.asString ?: "WXMiniProgramTypeRelease"
        val path = args["path"]?.asString ?: ""
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        req.path = path
        req.miniprogramType = miniProgramTypeToInt(type)
        // The safe call yields null when no API is held, so null and false both take the failure
        // branch with a toast.
        val send = WxApiHolder.api()?.sendReq(req)
        if (send == true) {
            callBack(ResultFactory.success(Unit))
        } else {
            callBack(ResultFactory.failure("微信SDK消息发送失败"))
            ToastHelper.showToast(activity, "微信SDK消息发送失败")
        }
    }

    @JavascriptInterface
    fun requestPayment(args: JsonObject, callBack: Callback<BaseResult<Map<String, Any?>>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        // The six payment fields are required and checked in this order, so only the first missing
        // one is reported. For example, args holding only partnerId fail with the prepayId
        // message.
        val partnerId = args["partnerId"]?.asString
        if (partnerId.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，partnerId 为空"))
            return
        }

        val prepayId = args["prepayId"]?.asString
        if (prepayId.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，prepayId 为空"))
            return
        }

        val packageInfo = args["packageInfo"]?.asString
        if (packageInfo.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，packageInfo 为空"))
            return
        }

        val nonceStr = args["nonceStr"]?.asString
        if (nonceStr.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，nonceStr 为空"))
            return
        }

        val timeStamp = args["timeStamp"]?.asString
        if (timeStamp.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，timeStamp 为空"))
            return
        }

        val sign = args["sign"]?.asString
        if (sign.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，sign 为空"))
            return
        }

        val req = PayReq()
        // appId does not come from args; it is whatever the last initWx stored in WxApiConfig.
        req.appId = WxApiConfig.getAppId()
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = packageInfo
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign

        // The old receiver is removed before the new one is registered, so a second payment
        // request replaces the first callback rather than both firing on one broadcast.
        // Registering before sendReq means the receiver is already in place when the result comes
        // back.
        val filter = IntentFilter("com.ixmeto.action.localBoradcast.wxApyResult")
        payReceiver?.let {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(it)
        }
        payReceiver = PayResultReceiver(callBack)
        LocalBroadcastManager.getInstance(activity).registerReceiver(payReceiver!!, filter)
        // When sendReq returns true, nothing is answered here; the page gets its result only from
        // PayResultReceiver. On null or false it fails at once, and the receiver stays registered.
        val send = WxApiHolder.api()?.sendReq(req)
        if (send == null) {
            callBack(ResultFactory.failure("ShareUtils.wxApi?.sendReq(req) == null"))
        } else if (send == false) {
            callBack(ResultFactory.failure())
        }
    }

    @JavascriptInterface
    fun shareFile(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }
        
        val scene = args["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，scene 为空"))
            return
        }

        val fileUrl = args["fileUrl"]?.asString
        if (fileUrl.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，fileUrl 为空"))
            return
        }

        val title = args["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，title 为空"))
            return
        }

        val description = args["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，description 为空"))
            return
        }

        // At least one thumbnail source must be present. Both values are forwarded unchanged to
        // the download listener.
        val thumbDataUrl = args["thumbImageUrl"]?.asString
        val thumbDataData = args["thumbImageData"]?.asString

        if (thumbDataUrl.isNullOrEmpty() && thumbDataData.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，thumbDataUrl 与 thumbDataData 必须二选一"))
            return
        }

        // The file object and message are created on the calling thread but hold no file data yet.
        // They are handed to FileDownloadListener together with the callback, the dialog and this
        // bridge.
        val fileObject = WXFileObject()
        val message = WXMediaMessage(fileObject)
        message.title = title
        message.description = description

        // JavascriptInterface methods are called on a WebView background thread, so the dialog is
        // built and the download started inside runOnMain. The listener is given the dialog along
        // with the raw scene string.
        MainThreadRunner.runOnMain {
            val loading = LoadingDialog(activity)
            loading.show()
            FileDownloader.download(activity, fileUrl, WxShareFiles.cacheDir(activity), FileDownloadListener(callBack, loading, fileObject, this, thumbDataData, thumbDataUrl, message, scene))

        }
    }

    @JavascriptInterface
    fun shareImage(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        val scene = args["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，scene 为空"))
            return
        }

        val imageUrl = args["imageUrl"]?.asString
        val imageData = args["imageData"]?.asString

        // Either the URL or the base64 data is enough. The work then runs in ShareImageAction on a
        // new plain thread, started from the main thread after the dialog is shown; the raw scene
        // string is passed on unconverted.
        if (imageUrl.isNullOrEmpty() && imageData.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，imageUrl 与 imageData 必须二选一"))
            return
        }

        MainThreadRunner.runOnMain {
            val loading = LoadingDialog(activity)
            loading.show()
            thread(block = ShareImageAction(this, scene, imageUrl, imageData, callBack, loading))
        }
    }

    @JavascriptInterface
    fun shareMiniProgram(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        val scene = args["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，scene 为空"))
            return
        }
        val webpageUrl = args["webpageUrl"]?.asString
        if (webpageUrl.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，webpageUrl 为空"))
            return
        }
        val userName = args["userName"]?.asString
        if (userName.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，userName 为空"))
            return
        }
        val type = args["miniprogramType"]?.asString ?: "WXMiniProgramTypeRelease"
        val path = args["path"]?.asString ?: ""
        // A missing key gives false; a present key is read with asBoolean.
        val withShareTicket = args["withShareTicket"]?.asBoolean ?: false
        val title = args["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，title 为空"))
            return
        }
        val description = args["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，description 为空"))
            return
        }
        val thumbDataUrl = args["thumbImageUrl"]?.asString
        val thumbDataData = args["thumbImageData"]?.asString

        if (thumbDataUrl.isNullOrEmpty() && thumbDataData.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，thumbDataUrl 与 thumbDataData 必须二选一"))
            return
        }

        // Unlike openMiniProgram, this card also needs a webpageUrl, title, description and a
        // thumbnail source, all checked above before the object is filled.
        val miniProg = WXMiniProgramObject()
        miniProg.webpageUrl = webpageUrl
        miniProg.miniprogramType = miniProgramTypeToInt(type)
        miniProg.userName = userName
        miniProg.withShareTicket = withShareTicket
        miniProg.path = path
        val message = WXMediaMessage(miniProg)
        message.title = title
        message.description = description
        MainThreadRunner.runOnMain {
            val loading = LoadingDialog(activity)
            loading.show()
            // The thumbnail sources, the filled message and the dialog go to PrepareWebThumbAction
            // on a new thread, again with the scene still as a string.
            thread(block = PrepareWebThumbAction(thumbDataUrl, thumbDataData, message, this, loading, scene, callBack))
        }
    }

    @JavascriptInterface
    fun shareMusic(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        // Only the install and API guards can fail this method early. A missing scene means the
        // session scene, and musicUrl, title and description may be null and are set as they are.
        val scene = args["scene"]?.asString ?: "WXSceneSession"
        val musicUrl = args["musicUrl"]?.asString
        val title = args["title"]?.asString
        val description = args["description"]?.asString
        val thumbDataUrl = args["thumbImageUrl"]?.asString
        val thumbDataData = args["thumbImageData"]?.asString

        val music = WXMusicObject()
        music.musicUrl = musicUrl
        val message = WXMediaMessage(music)
        message.title = title
        message.description = description

        // The thumbnail is loaded synchronously on the calling thread: with no URL the base64 data
        // is decoded, otherwise the URL is fetched. Both sources may be empty here, and a null
        // bitmap just leaves the message without thumbData.
        var bmp: Bitmap? = if (thumbDataUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(thumbDataData)
        } else {
            BitmapUtils.fromUrl(thumbDataUrl)
        }
        if (bmp != null) {
            // The thumbnail is forced to 150 by 150, so a 300 by 150 source is squeezed to half
            // its width rather than cropped.
            val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
            message.thumbData = BitmapUtils.toPngBytes(thumbBmp, autoRecycle = true)
        }

        val req = SendMessageToWX.Req()
        req.message = message
        req.scene = getScene(scene)
        val sent = WxApiHolder.api()?.sendReq(req)
        if (sent == true) {
            callBack(ResultFactory.success(Unit))
        } else {
            callBack(ResultFactory.failure())
        }
    }

    @JavascriptInterface
    fun shareText(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }

        val text = args["text"]?.asString
        if (text.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，text 为空"))
            return
        }

        val scene = args["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，scene 为空"))
            return
        }

        // The same text fills both the text object and the message description.
        val textObj = WXTextObject(text)
        val message = WXMediaMessage()
        message.mediaObject = textObj
        message.description = text

        val req = SendMessageToWX.Req()
        req.scene = getScene(scene)
        req.message = message
        val sent = WxApiHolder.api()?.sendReq(req)
        if (sent == true) {
            callBack(ResultFactory.success(Unit))
        } else {
            callBack(ResultFactory.failure())
        }
    }

    @JavascriptInterface
    fun shareVideo(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }
        
        val scene = args["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，scene 为空"))
            return
        }
        
        val videoUrl = args["videoUrl"]?.asString
        if (videoUrl.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，videoUrl 为空"))
            return
        }

        val title = args["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，title 为空"))
            return
        }

        val description = args["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，description 为空"))
            return
        }

        val thumbDataUrl = args["thumbImageUrl"]?.asString
        val thumbDataData = args["thumbImageData"]?.asString
        // A thumbnail source is required, yet if it fails to decode or download, the video is
        // still sent without thumbData.
        if (thumbDataUrl.isNullOrEmpty() && thumbDataData.isNullOrEmpty()) {
            callBack(ResultFactory.failure("调用失败，thumbImageUrl 与 thumbImageData 必须二选一"))
            return
        }


        val videoObject = WXVideoObject()
        videoObject.videoUrl = videoUrl


        val message = WXMediaMessage(videoObject)
        message.title = title
        message.description = description
        var bmp: Bitmap? = if (thumbDataUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(thumbDataData)
        } else {
            BitmapUtils.fromUrl(thumbDataUrl)
        }
        if (bmp != null) {
            val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
            message.thumbData = BitmapUtils.toPngBytes(thumbBmp, autoRecycle = true)
        }

        val req = SendMessageToWX.Req()
        req.message = message
        req.scene = getScene(scene)
        val sent = WxApiHolder.api()?.sendReq(req)
        if (sent == true) {
            callBack(ResultFactory.success(Unit))
        } else {
            callBack(ResultFactory.failure())
        }
    }

    @JavascriptInterface
    fun shareWeb(args: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val msg = "未安装微信 App，请先下载安装微信 App"
        if (!WxApiHolder.isInstalled()) {
            callBack(ResultFactory.failure(msg))
            ToastHelper.showToast(activity, msg)
            return
        }
        if (WxApiHolder.api() == null) {
            callBack(ResultFactory.failure("微信API未初始化，请调用 XSWxApi.initWx 来初始化"))
            return
        }
        
        // Only webpageUrl is checked; title, description and both thumbnail sources may be
        // missing.
        val scene = args["scene"]?.asString ?: "WXSceneSession"
        val webpageUrl = args["webpageUrl"]?.asString
        val title = args["title"]?.asString
        val description = args["description"]?.asString
        val thumbDataUrl = args["thumbImageUrl"]?.asString
        val thumbDataData = args["thumbImageData"]?.asString

        if (webpageUrl.isNullOrEmpty()) {
            callBack(ResultFactory.failure("分享的url错误"))
            return
        }

        val webObject = WXWebpageObject()
        webObject.webpageUrl = webpageUrl

        val message = WXMediaMessage()
        message.mediaObject = webObject
        message.title = title
        message.description = description

        // The rest of the share, starting from the two thumbnail sources, runs in
        // ShareWebCoroutine on the IO dispatcher. It uses a scope created per call and not tied to
        // the plugin's lifetime, and no loading dialog is shown for this share.
        CoroutineScope(Dispatchers.IO).launch(block = ShareWebCoroutine(thumbDataUrl, thumbDataData, message, this, scene, callBack))
    }

    /**
     * Re-encodes the bitmap as JPEG at falling quality until it fits maxBytes. Each loop pass
     * encodes at the current quality before lowering it, so passes run at 100, 100, 90, 80 and on
     * down to 0. After the 0 pass, quality is -10 and the loop ends, so the result can still
     * exceed maxBytes. A bitmap that already fits at 100 returns after one encoding.
     */
    fun compressToLimit(bitmap: Bitmap, maxBytes: Long): ByteArray {
        val baos = ByteArrayOutputStream()

        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

        // 循环压缩到小于 maxBytes，质量最低到 0
        while (baos.toByteArray().size > maxBytes && quality >= 0) {
            // Without the reset, the new JPEG would be appended to the previous bytes, and the
            // size checked by the loop would only grow.
            baos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            quality -= 10 // 每次降低质量
        }
        return baos.toByteArray()
    }

    private fun miniProgramTypeToInt(value: String): Int {
        // 跳转小程序类型：0 为正式版，1 为测试版，2 为体验版
        return when (value) {
            "WXMiniProgramTypeRelease" -> 0
            "WXMiniProgramTypeTest" -> 1
            "WXMiniProgramTypePreview" -> 2
            else -> 0
        }
    }

    /**
     * Maps the JS scene names onto SDK scene constants. Anything else, including a lower-case
     * "wxscenetimeline", falls back to the session scene.
     */
    internal fun getScene(value: String): Int {
        return when (value) {
            "WXSceneSession" -> SendMessageToWX.Req.WXSceneSession
            "WXSceneTimeline" -> SendMessageToWX.Req.WXSceneTimeline
            "WXSceneFavorite" -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneSession
        }

    }

    /**
     * Loads the bitmap on the calling thread, preferring the URL when it is non-empty, and fails
     * the callback if nothing could be loaded. On success it switches to the main dispatcher and
     * passes the bitmap with the numeric scene to WxShareFiles.saveAndShare, whose
     * ImageSaveCallback also gets this bridge and the callback.
     */
    internal fun shareFileToWx(scene: Int, imageUrl: String?, imageData: String?, callBack: Callback<BaseResult<Unit>>) {

        val bmp = if (imageUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(imageData)
        } else {
            BitmapUtils.fromUrl(imageUrl)
        }
        if (bmp == null) {
            callBack(ResultFactory.failure())
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            WxShareFiles.saveAndShare(activity, bmp, ImageSaveCallback(callBack, this@WeChatBridge, bmp, scene))
        }
    }

    /**
     * Shares the bitmap directly as a WXImageObject instead of through a saved file. It uses the
     * same loading rule and null check as shareFileToWx and reports the sendReq result at once.
     */
    internal fun shareFileFallback(scene: Int, imageUrl: String?, imageData: String?, callBack: Callback<BaseResult<Unit>>) {

        val bmp = if (imageUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(imageData)
        } else {
            BitmapUtils.fromUrl(imageUrl)
        }
        if (bmp == null) {
            callBack(ResultFactory.failure())
            return
        }

        // 创建 WXImageObject，直接传 bitmap
        val imgObj = WXImageObject(bmp)

        // 创建 150x150 缩略图
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
        // The thumbnail is scaled from bmp before this recycle call, because a recycled bitmap can
        // no longer be read.
        bmp.recycle()

        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true)

        val req = SendMessageToWX.Req()
        req.message = msg
        // Here scene is already the SDK constant, not the JS name, so getScene is not applied.
        req.scene = scene

        if (WxApiHolder.api()?.sendReq(req) == true) {
            callBack(ResultFactory.success(Unit))
        } else {
            callBack(ResultFactory.failure())
        }

    }

    /**
     * Turns the payment result broadcast into a single success callback carrying a map with code
     * and message. Any errcode value, including error codes, is reported through success, with the
     * outcome only in code.
     */
    class PayResultReceiver(private val callBack: Callback<BaseResult<Map<String, Any?>>>) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if ("com.ixmeto.action.localBoradcast.wxApyResult" == intent.action) {
                // -999 表示广播中没有带 errcode
                val errCode = intent.getIntExtra("errcode", -999)
                // The unknown-error text is used only when both extras are missing. For example,
                // errcode 0 with no errStr gives an empty message, while no extras at all gives
                // -999 with the unknown-error text.
                val errStr = intent.getStringExtra("errStr") ?: if (errCode == -999) "未知错误" else ""
                Logger2.log("XSWxApi receiver pay result errcode：$errCode")
                Logger2.log("XSWxApi receiver pay result errStr：$errStr")
                val map = HashMap<String, Any?>()
                map["code"] = errCode
                map["message"] = errStr
                callBack(ResultFactory.success(map))
            }
        }
    }


}
