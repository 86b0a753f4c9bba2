/*
 * Grabs the frame at time 0 of the picked video and writes it as a JPEG at quality 50 into the
 * app's external Pictures folder. It returns the file's absolute path, or an empty string when no
 * frame is decoded.
 */
package app.image

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream

class VideoThumbJob(
    private val item: LocalMedia,
    private val imageApi: ImageApi
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope) : String {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(item.realPath)
        val frameAtTime: Bitmap = mediaMetadataRetriever.getFrameAtTime(0).also { mediaMetadataRetriever.release() } ?: return ""

        // 获取位于本地文件的Picture路径
        val rootPath = ImageApi.getContext(imageApi).getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The name is built from id, width and height; for example, id 7 at 1920x1080 gives
        // IMG_VIDEO_7_1920_1080.jpg, so repeat calls for the same item overwrite one file.
        val fileName = "IMG_VIDEO_" + item.id + "_" + item.width + "_" + item.height + ".jpg"
        val outFile = File(rootPath, fileName)
        FileOutputStream(outFile).use { out ->
            frameAtTime.compress(Bitmap.CompressFormat.JPEG, 50, out)
            frameAtTime.recycle()
        }
        return outFile.absolutePath
    }
}
