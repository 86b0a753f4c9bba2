package app.image

import android.content.Context
import android.webkit.JavascriptInterface
import app.base.BaseActivity
import app.callback.Callback
import app.common.runOnMain
import app.permission.item.StoragePermission
import app.ui.LoadingDialog
import app.web.plugin.AbstractWebPlugin
import com.google.gson.JsonObject
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.luck.picture.lib.config.PictureMimeType
import kotlinx.coroutines.launch
import java.io.File

/**
 * The page's images and videos: pick them from the album or the camera, save an image to the
 * album, share images, and download a video into the album.
 */
class ImageApi : AbstractWebPlugin() {

    /** The files that the last share handed to the share sheet. */
    private val cachedFiles = ArrayList<File>()

    /** The type picked when the page names none. */
    private val fileTypeName = "image"

    override fun getName(): String = "XSImageApi"

    /**
     * Opens the picker with the page's options (type: image, video or all; maxCount, minCount,
     * maxVideoCount, minVideoCount, minVideoDuration, maxVideoDuration, isThumb, isSelectGif,
     * isTakePhoto) once the storage permission is granted.
     */
    @JavascriptInterface
    fun pickMedia(params: JsonObject, callback: Callback<BaseResult<List<ImageResult>>>) {
        StoragePermission().request(mActivity, false, PermissionPickCallback(params, this, callback))
    }

    /** Saves the image at filePath (a URL), or else the base64 image in sourceUrl, to the album. */
    @JavascriptInterface
    fun saveImage(params: JsonObject, callback: Callback<BaseResult<Unit>>) = runOnMain {
        val loading = LoadingDialog(mActivity)
        loading.show()
        val job = SaveImageJob(params["filePath"]?.asString, params["sourceUrl"]?.asString, loading, callback, this)
        getIoScope().launch { job(this) }
    }

    /** Shares the images in paths (URLs are saved to the album first) through the share sheet. */
    @JavascriptInterface
    fun shareImages(params: JsonObject, callback: Callback<BaseResult<Unit>>) = runOnMain {
        val paths = params["paths"]?.asJsonArray?.map { it.asString } ?: emptyList()
        val loading = LoadingDialog(mActivity)
        loading.show()
        val job = ShareImagesJob(paths, this, loading, callback)
        getIoScope().launch { job(this) }
    }

    /** Downloads the video at videoUrl into the album once the storage permission is granted. */
    @JavascriptInterface
    fun downloadVideo(params: JsonObject, callback: Callback<BaseResult<Unit>>) {
        StoragePermission().request(mActivity, false, VideoDownloadAction(params, callback, this))
    }

    companion object {
        fun getActivity(api: ImageApi): BaseActivity = api.mActivity

        fun getContext(api: ImageApi): Context = api.applicationContext

        fun getFileTypeName(api: ImageApi): String = api.fileTypeName

        fun getCachedFiles(api: ImageApi): ArrayList<File> = api.cachedFiles

        /** The picker's mode for a page's type: video, all, or else image. */
        fun toPickMode(api: ImageApi, type: String): Int = when (type) {
            "video" -> PictureMimeType.ofVideo()
            "all" -> PictureMimeType.ofAll()
            else -> PictureMimeType.ofImage()
        }
    }
}
