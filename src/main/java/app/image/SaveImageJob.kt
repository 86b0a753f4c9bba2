/*
 * Loads a bitmap, from filePath when it is non-empty and otherwise from sourceUrl, then saves it
 * with MediaFileUtils and reports success or failure to the callback.
 */
package app.image

import app.callback.Callback
import app.common.BitmapUtils
import app.common.ResultFactory
import app.media.MediaFileUtils
import app.ui.LoadingDialog
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineScope

class SaveImageJob(
    private val filePath: String?,
    private val sourceUrl: String?,
    private val loading: LoadingDialog,
    private val callback: Callback<BaseResult<Unit>>,
    private val imageApi: ImageApi
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = if (!filePath.isNullOrEmpty())
            BitmapUtils.fromUrl(filePath)
        else
            BitmapUtils.getSystemBasicBitmap(sourceUrl)
        // The dialog is closed before the null check, so both outcomes close it.
        loading.dismiss()
        if (bitmap == null) {
            callback.onResult(ResultFactory.failure("保存失败"))
            return
        }
        val saveFile = MediaFileUtils.saveBitmap(ImageApi.getContext(imageApi), bitmap)
        // An empty path from saveBitmap is treated as a failed save.
        if (saveFile.isNotEmpty())
            callback.onResult(ResultFactory.success(Unit))
        else
            callback.onResult(ResultFactory.failure("保存失败"))
    }
}
