/*
 * Runs after a permission check. With permission, it downloads params.videoUrl into the download
 * directory while a LoadingDialog shows progress, then saves the file to the album and reports
 * success. Without permission, with an empty URL or after a failed download, it reports failure.
 */
package app.image

import app.callback.Callback
import app.common.FileDownloader
import app.common.ResultFactory
import app.media.MediaFileUtils
import app.ui.LoadingDialog
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import java.io.File

class VideoDownloadAction(
    private val params: JsonObject,
    private val callback: Callback<BaseResult<Unit>>,
    private val imageApi: ImageApi
) : (Boolean) -> Unit {
    override fun invoke(isHasPermission: Boolean) {
        if (isHasPermission) {
            val videoUrl = params.get("videoUrl")?.asString
            // A missing key and an empty string both stop here, before any dialog is shown.
            if (videoUrl.isNullOrEmpty()) {
                callback.onResult(ResultFactory.failure("调用失败，videoUrl 为空"))
                return
            }

            val loadingDialog = LoadingDialog(ImageApi.getActivity(imageApi))
            loadingDialog.show()
            FileDownloader.download(ImageApi.getActivity(imageApi), videoUrl, MediaFileUtils.getDownloadDir(ImageApi.getActivity(imageApi)), object : FileDownloader.DownloadListener {
                override fun onDownloadSuccess(path: String?) {
                    loadingDialog.dismiss()
                    // A success callback that carries no path is still treated as a failure.
                    if (path.isNullOrEmpty())
                        callback.onResult(ResultFactory.failure("下载失败，请重试"))
                    else {
                        MediaFileUtils.saveVideoToAlbum(ImageApi.getActivity(imageApi), File(path))
                        callback.onResult(ResultFactory.success(Unit))
                    }
                }

                // Here the failure result is sent before the dialog closes, which is the reverse
                // of the success path's order.
                override fun onDownloadFailed() {
                    callback.onResult(ResultFactory.failure("下载失败，请重试"))
                    loadingDialog.dismiss()
                }

                override fun onDownloadProgress(progress: Int) {
                    // Progress values go straight to the dialog without any scaling.
                    loadingDialog.setProgress(progress)
                }
            })
        } else
            callback.onResult(ResultFactory.failure("权限获取失败"))
    }
}
