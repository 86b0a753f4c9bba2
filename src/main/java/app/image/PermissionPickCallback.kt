/*
 * Acts as the continuation of a permission request. Given true, it reads picker options from the
 * JSON params, each with a default when absent. It then opens a PictureSelector gallery set up
 * with them, and MediaPickerCallback delivers the picked media to the callback. Given false, it
 * reports a failure result instead.
 */
package app.image

import app.engine.GlideEngine
import app.callback.Callback
import app.common.ResultFactory
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.camera.CustomCameraType
import com.luck.picture.lib.style.PictureSelectorUIStyle

class PermissionPickCallback(
    private val params: JsonObject,
    private val imageApi: ImageApi,
    private val callback: Callback<BaseResult<List<ImageResult>>>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            // A missing type falls back to ImageApi's file type name, and either way
            // ImageApi.toPickMode turns it into the gallery mode used below.
            val type = params.get("type")?.asString ?: ImageApi.getFileTypeName(imageApi)
            val isThumb = params.get("isThumb")?.asBoolean ?: true
            val isSelectGif = params.get("isSelectGif")?.asBoolean ?: false
            val isTakePhoto = params.get("isTakePhoto")?.asBoolean ?: true
            // The defaults allow 1 to 9 images and exactly 1 video, and all counts are passed to
            // the selector as given.
            val maxCount = params.get("maxCount")?.asInt ?: 9
            val minCount = params.get("minCount")?.asInt ?: 1
            val maxVideoCount = params.get("maxVideoCount")?.asInt ?: 1
            val minVideoCount = params.get("minVideoCount")?.asInt ?: 1
            // These values go to videoMinSecond and videoMaxSecond, so the default range is 0 to
            // 120 seconds.
            val minVideoDuration = params.get("minVideoDuration")?.asInt ?: 0
            val maxVideoDuration = params.get("maxVideoDuration")?.asInt ?: 120

            val pickModel = ImageApi.toPickMode(imageApi, type)
            // isThumb is used twice: it turns on compression here and is also passed to
            // MediaPickerCallback.
            PictureSelector.create(ImageApi.getActivity(imageApi)).openGallery(pickModel).imageEngine(GlideEngine.createGlideEngine()).isWeChatStyle(true)
                .setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle()).isUseCustomCamera(true).setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH).isAndroidQTransform(true)
                .isCamera(isTakePhoto).isGif(isSelectGif).isCompress(isThumb)
                .maxSelectNum(maxCount).minSelectNum(minCount).maxVideoSelectNum(maxVideoCount).minVideoSelectNum(minVideoCount)
                .videoMinSecond(minVideoDuration)
                .videoMaxSecond(maxVideoDuration).forResult(MediaPickerCallback(callback, imageApi, isThumb))
        } else
            callback.onResult(ResultFactory.failure("权限获取失败"))
    }
}
