package app.image

import app.callback.Callback
import app.common.ResultFactory
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import kotlinx.coroutines.launch

/**
 * Hands the picked files back to the page as [ImageResult]s. With isThumb, a video gets a JPEG of
 * its first frame and an image its compressed copy as thumbnail.
 */
class MediaPickerCallback(
    private val callback: Callback<BaseResult<List<ImageResult>>>,
    private val imageApi: ImageApi,
    private val isThumb: Boolean
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: MutableList<LocalMedia>?) {
        val medias = result ?: mutableListOf()
        imageApi.getIoScope().launch {
            val images = medias.map { media ->
                val isVideo = PictureMimeType.isHasVideo(media.mimeType)
                val thumbPath = when {
                    !isThumb -> null
                    isVideo -> VideoThumbJob(media, imageApi)(this).ifEmpty { null }
                    else -> media.compressPath
                }
                ImageResult(media.fileName ?: "", if (isVideo) "video" else "image", media.realPath ?: media.path, thumbPath)
            }
            callback.onResult(ResultFactory.success(images))
        }
    }

    override fun onCancel() {
        callback.onResult(ResultFactory.failure("取消选择"))
    }
}
