/*
 * Builds the thumbnail for a web share on the calling thread, then posts the WeChat send to the
 * main thread. The loading dialog is dismissed there before sending. Because the thumbnail may be
 * downloaded from a URL, invoke is meant to run off the main thread.
 */
package app.wxshare

import android.graphics.Bitmap
import app.common.BitmapUtils
import app.callback.Callback
import app.common.MainThreadRunner
import app.common.ResultFactory
import app.ui.LoadingDialog
import app.wxapi.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult

/**
 * 生成网页分享的缩略图，然后在主线程发送到微信
 */
class PrepareWebThumbAction(
    private val thumbUrl: String?,
    private val thumbBase64: String?,
    private val message: WXMediaMessage,
    private val bridge: WeChatBridge,
    private val dialog: LoadingDialog,
    private val scene: String,
    private val callback: Callback<BaseResult<Unit>>
) : () -> Unit {
    override fun invoke() {
        prepareAndSend()
    }
    private fun prepareAndSend() {
        // Here the URL wins over base64, which is the opposite of FileDownloadListener.
        // decodeBase64 receives thumbBase64 even when it is null or empty.
        val bitmap: Bitmap? = if (thumbUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(thumbBase64)
        } else {
            BitmapUtils.fromUrl(thumbUrl)
        }
        bitmap?.let {
            // The image is scaled to 500x400, then compressed by bridge.compressToLimit with a
            // limit of 128 * 1024 = 131072 bytes. The scaled copy is recycled once its bytes are
            // taken.
            val compressed = Bitmap.createScaledBitmap(it, 500, 400, true)
            message.thumbData = bridge.compressToLimit(compressed, 128L * 1024)
            compressed.recycle()
        }
        MainThreadRunner.runOnMain {
            dialog.dismiss()
            val req = SendMessageToWX.Req().apply {
                this.message = this@PrepareWebThumbAction.message
                this.scene = bridge.getScene(this@PrepareWebThumbAction.scene)
            }
            // A null api() and a false result both end in the same generic failure.
            val sent = WxApiHolder.api()?.sendReq(req)
            if (sent == true) {
                callback.onResult(ResultFactory.success(Unit))
            } else {
                callback.onResult(ResultFactory.failure())
            }
        }
    }
}
