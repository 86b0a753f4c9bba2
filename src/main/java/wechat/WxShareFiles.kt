package wechat

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The folder of files shared to WeChat (the app's external cache, which the FileProvider serves).
 */
object WxShareFiles {

    fun cacheDir(context: Context): String =
        File(context.externalCacheDir ?: context.cacheDir, "wxshare").absolutePath

    /** Saves the image as a PNG in [cacheDir] off the main thread, then hands the file on. */
    suspend fun saveAndShare(context: Context, bitmap: Bitmap, onSaved: (Boolean, File?) -> Unit) {
        val file = withContext(Dispatchers.IO) {
            runCatching {
                File(cacheDir(context), "${System.currentTimeMillis()}.png").apply {
                    parentFile?.mkdirs()
                    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }.getOrNull()
        }
        onSaved(file != null, file)
    }
}
