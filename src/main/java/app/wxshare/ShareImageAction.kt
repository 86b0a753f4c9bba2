/*
 * Invoked as a plain function, it resolves the scene name through the bridge and passes the image
 * URL, data and callback to one of two share calls.
 */
package app.wxshare

import app.callback.Callback
import app.ui.LoadingDialog
import app.wxapi.WxApiHolder
import com.ixmeto.library.entity.BaseResult

/**
 * 按微信是否支持选择分享文件的方式，完成后关闭加载框
 */
class ShareImageAction(
    private val bridge: WeChatBridge,
    private val sceneName: String,
    private val imageUrl: String?,
    private val imageData: String?,
    private val callback: Callback<BaseResult<Unit>>,
    private val dialog: LoadingDialog
) : () -> Unit {
    override fun invoke() {
        if (WxApiHolder.isInstalled()) {
            bridge.shareFileToWx(
                bridge.getScene(sceneName), imageUrl, imageData, callback
            )
        } else {
            bridge.shareFileFallback(
                bridge.getScene(sceneName), imageUrl, imageData, callback
            )
        }
        // Dismissed once the chosen share call returns, in either branch.
        dialog.dismiss()
    }
}
