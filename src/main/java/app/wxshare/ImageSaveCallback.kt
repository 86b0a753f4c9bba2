/*
 * Receives the result of saving a bitmap to a file and, on success, shares that file to WeChat as
 * an image message with a 150x150 PNG thumbnail. An unsaved result, a null file or a send that is
 * not true is reported as a failure through the callback.
 */
package app.wxshare

import android.graphics.Bitmap
import app.common.BitmapUtils
import app.callback.Callback
import app.common.ResultFactory
import app.wxapi.FileUriHelper
import app.wxapi.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import java.io.File

/**
 * ImageSaveCallback:图片保存结果回调，保存成功后以图片消息分享到微信
 */
class ImageSaveCallback(
    private val callback: Callback<BaseResult<Unit>>,
    private val bridge: WeChatBridge,
    private val bitmap: Bitmap,
    private val scene: Int
) : ((Boolean, File?) -> Unit) {
    override fun invoke(saved: Boolean, file: File?) {
            if (saved && file != null) {
                val uri = FileUriHelper.getUri(bridge.context, file)
                val imgObj = WXImageObject().apply { setImagePath(uri) }
                val msg = WXMediaMessage(imgObj)
                // The thumbnail is scaled before the source bitmap is recycled, because a recycled
                // bitmap can no longer be read.
                val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                bitmap.recycle()
                msg.thumbData = BitmapUtils.toPngBytes(thumbBmp, true)
                val req = SendMessageToWX.Req().apply {
                    message = msg
                    // This scene is an Int passed straight into the request, whereas the other
                    // share paths map a String through bridge.getScene.
                    scene = this@ImageSaveCallback.scene
                }
                if (WxApiHolder.api()?.sendReq(req) == true) {
                    callback.onResult(ResultFactory.success(Unit))
                } else {
                    callback.onResult(ResultFactory.failure())
                }
            } else {
                callback.onResult(ResultFactory.failure())
            }
    }
}
