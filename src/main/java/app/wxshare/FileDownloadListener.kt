/*
 * Reacts to a file download by pointing a WeChat file object at the saved file, building an
 * optional thumbnail on a background thread and then sending the share request from the main
 * thread. onProgress feeds the loading dialog. onFileReady and onFailed each end the flow by
 * dismissing the dialog and reporting one result through the callback. fileObject gets the file
 * path and message gets the thumbnail; both are changed in place, and message is the object put
 * into the request.
 */
package app.wxshare

import android.graphics.Bitmap
import app.common.BitmapUtils
import app.callback.Callback
import app.common.FileDownloader
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.ui.LoadingDialog
import app.wxapi.FileUriHelper
import app.wxapi.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import java.io.File
import kotlin.concurrent.thread

/**
 * FileDownloadListener:文件下载监听，下载完成后设置文件路径、生成缩略图并分享到微信
 */
class FileDownloadListener(
    private val callback: Callback<BaseResult<Unit>>,
    private val dialog: LoadingDialog,
    private val fileObject: WXFileObject,
    private val bridge: WeChatBridge,
    private val thumbBase64: String?,
    private val thumbUrl: String?,
    private val message: WXMediaMessage,
    private val scene: String
) : FileDownloader.Listener {

    override fun onFileReady(path: String?) {
        // A null path becomes File(""), which does not exist, so a null path takes the failure
        // branch below.
        val file = File(path ?: "")
        if (!file.exists()) {
            dialog.dismiss()
            callback.onResult(ResultFactory.failure("文件保存失败"))
            return
        }

        // When WeChat is installed, the file is handed over as a URI from FileUriHelper; otherwise
        // the raw filesystem path is set.
        if (WxApiHolder.isInstalled()) {
            val contentUri = FileUriHelper.getUri(bridge.context, file)
            fileObject.setFilePath(contentUri)
        } else {
            fileObject.setFilePath(path)
        }

        // 缩略图在新线程中生成，
        // 完成后通过 runOnMain 回到主线程调用微信 SDK。
        thread {
            // The base64 thumbnail wins, and the URL is only fetched when the base64 is null or
            // empty. With neither, no thumbData is set and the share still goes ahead.
            val thumbBitmap = if (thumbBase64.isNullOrEmpty()) {
                if (!thumbUrl.isNullOrEmpty()) BitmapUtils.fromUrl(thumbUrl) else null
            } else {
                BitmapUtils.decodeBase64(thumbBase64)
            }
            thumbBitmap?.let {
                // The thumbnail is scaled to a fixed 150x150 and stored as PNG bytes.
                val thumbBmp = Bitmap.createScaledBitmap(it, 150, 150, true)
                message.thumbData = BitmapUtils.toPngBytes(thumbBmp, true)
            }

            MainThreadRunner.runOnMain {
                val req = SendMessageToWX.Req()
                req.message = message
                req.scene = bridge.getScene(scene)
                dialog.dismiss()
                // sendReq gives a nullable Boolean. Null (api() returned null) maps to a failure
                // with its own message, true maps to success, and false maps to a generic failure.
                val wxResult = WxApiHolder.api()?.sendReq(req)
                if (wxResult == null) {
                    callback.onResult(ResultFactory.failure("ShareUtils.wxApi?.sendReq(req) == null"))
                } else if (wxResult) {
                    callback.onResult(ResultFactory.success(Unit))
                } else {
                    callback.onResult(ResultFactory.failure())
                }
            }
        }
    }

    override fun onProgress(progress: Int) {
        dialog.setProgress(progress)
    }

    /**
     * The dialog is dismissed on failure just as on completion, so it never stays open after a
     * download ends.
     */
    override fun onFailed() {
        callback.onResult(ResultFactory.failure("文件下载失败"))
        dialog.dismiss()
    }
}
