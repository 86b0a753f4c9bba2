/*
 * Suspending version of the web share. It prepares a 150x150 PNG thumbnail in the caller's
 * context, then switches to Dispatchers.Main to send the request and report the result. Unlike
 * PrepareWebThumbAction, it has no loading dialog and applies no byte-size limit to the thumbnail.
 */
package app.wxshare

import android.graphics.Bitmap
import app.common.BitmapUtils
import app.callback.Callback
import app.common.ResultFactory
import app.wxapi.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareWebCoroutine(
    private val thumbUrl: String?,
    private val thumbBase64: String?,
    private val message: WXMediaMessage,
    private val bridge: WeChatBridge,
    private val scene: String,
    private val callback: Callback<BaseResult<Unit>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // As in PrepareWebThumbAction, a non-empty URL wins over base64, and a null bitmap leaves
        // thumbData unset.
        val bitmap: Bitmap? = if (thumbUrl.isNullOrEmpty()) {
            BitmapUtils.decodeBase64(thumbBase64)
        } else {
            BitmapUtils.fromUrl(thumbUrl)
        }
        bitmap?.let {
            val compressed = Bitmap.createScaledBitmap(it, 150, 150, true)
            message.thumbData = BitmapUtils.toPngBytes(compressed, true)
        }
        // The request is built before the thread switch, so only sendReq and the callback run on
        // Main. invoke suspends until they finish.
        val req = SendMessageToWX.Req().apply {
            this.message = this@ShareWebCoroutine.message
            this.scene = bridge.getScene(this@ShareWebCoroutine.scene)
        }

        // 切主线程发送
        withContext(Dispatchers.Main) {
            val sent = WxApiHolder.api()?.sendReq(req)
            if (sent == true) {
                callback.onResult(ResultFactory.success(Unit))
            } else {
                callback.onResult(ResultFactory.failure())
            }
        }
    }
}
