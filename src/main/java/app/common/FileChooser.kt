package app.common

import android.content.Intent
import app.engine.GlideEngine
import app.permission.item.CameraPermission
import app.permission.item.StoragePermission
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.camera.CustomCameraType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorUIStyle
import launcher.ActivityLauncher
import launcher.WebData
import app.base.BaseActivity

object FileChooser {

    fun chooseFile(activity: BaseActivity, acceptTypes: Array<String>, listener: (String) -> Unit) {
        val FILE_IMAGE_SELECT_CODE = 1
        val FILE_VIDEO_SELECT_CODE = 2
        val FILE_SELECT_CODE = 1001
        val photoRequest = if (acceptTypes.contains("video/*")) FILE_VIDEO_SELECT_CODE
                            else if (acceptTypes.contains("image/*")) FILE_IMAGE_SELECT_CODE
                            else 0
        if (photoRequest == 0) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            // The chooser always asks for any MIME type, so the specific accept types are not
            // applied on this path.
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The result arrives asynchronously. A result with no intent or no URI gives an empty
            // string, and otherwise the URI's string form is passed on, not a filesystem path.
            ActivityLauncher(activity).startForResult(intent, FILE_SELECT_CODE).observe {
                val result: WebData = it
                Logger2.debug(Logger2.getClassName(this) + " select file result requestCode:" + result.requestCode)
                Logger2.debug(Logger2.getClassName(this) + " select file result resultCode:" + result.resultCode)
                Logger2.debug(Logger2.getClassName(this) + " select file result data:" + result.data)
                val filePath = result.data?.data?.toString() ?: ""
                listener.invoke(filePath)
            }
        }else{
            // Storage permission is requested only after camera permission is granted. A denial at
            // either step calls the listener with an empty string.
            CameraPermission().request(activity) {
                if (it) {
                    StoragePermission().request(activity) {
                        if (it) {
                            // photoRequest is the gallery mode: 1 for images, 2 for videos
                            val media = PictureSelector.create(activity)
                                .openGallery(photoRequest)
                                .imageEngine(GlideEngine.createGlideEngine())
                                .isWeChatStyle(true)
                                .setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle())
                                .isUseCustomCamera(true)
                                .setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
                                .isAndroidQTransform(true)
                                .isCamera(true)
                                .maxSelectNum(1)
                                .minSelectNum(1)
                            // The selection is limited to exactly one item, so only index 0 is
                            // read. A cancel, a null list or an empty list all report an empty
                            // string.
                            media.forResult(object: OnResultCallbackListener<LocalMedia> {
                                override fun onCancel() {
                                    listener.invoke("")
                                }

                                override fun onResult(result: MutableList<LocalMedia>?) {
                                    if (result.isNullOrEmpty()) {
                                        listener.invoke("")
                                    } else {
                                        val media = result[0]
                                        val path = media.path
                                        listener.invoke(path)
                                    }
                                }
                            })
                        }else{
                            listener.invoke("")
                        }
                    }
                }else{
                    listener.invoke("")
                }
            }
        }
    }

}
