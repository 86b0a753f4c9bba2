/*
 * Turns each given path into a file, first downloading and saving any http path as a bitmap. It
 * then opens a system chooser to send all the files as images. Finally it records them in
 * ImageApi's cached file list and reports success.
 */
package app.image

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.callback.Callback
import app.common.BitmapUtils
import app.common.ResultFactory
import app.media.MediaFileUtils
import app.ui.LoadingDialog
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineScope
import java.io.File

class ShareImagesJob(
    private val paths: List<String>,
    private val imageApi: ImageApi,
    private val loading: LoadingDialog,
    private val callback: Callback<BaseResult<Unit>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val files = ArrayList<File>()
        for (path in paths) {
            // The prefix check also matches https paths. A failed fetch is skipped without notice,
            // so the share can hold fewer files than there are paths.
            if (path.startsWith("http")) {
                val bitmap = BitmapUtils.fromUrl(path)
                if (bitmap != null) {
                    val savePath = MediaFileUtils.saveBitmap(ImageApi.getActivity(imageApi), bitmap)
                    files.add(File(savePath))
                }
            } else
                files.add(File(path))
        }
        loading.dismiss()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = "image/*"
        val uriList = ArrayList<Uri>()
        // Another app may read a file only through a content Uri (the picker's provider serves any path).
        files.forEach { file -> uriList.add(FileProvider.getUriForFile(ImageApi.getContext(imageApi), ImageApi.getContext(imageApi).packageName + ".luckProvider", file)) }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
        ImageApi.getActivity(imageApi).startActivity(Intent.createChooser(intent, ""))
        // The cached list is replaced rather than added to, so afterwards it holds only this
        // share's files.
        ImageApi.getCachedFiles(imageApi).clear()
        ImageApi.getCachedFiles(imageApi).addAll(files)
        callback.onResult(ResultFactory.success(Unit))
    }
}
