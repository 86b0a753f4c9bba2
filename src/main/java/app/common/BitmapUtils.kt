/*
 * Converts between Bitmap objects and PNG bytes, base64 text or an image at a URL. Each method
 * catches its own exceptions, prints the stack trace and returns null instead of throwing.
 * decodeBase64 also shows the exception message as a toast through the application from
 * AppInitializer, and so does fromUrl unless showError is false. getSystemBasicBitmap strips a
 * data-URL prefix and passes the rest to decodeBase64.
 */
package app.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.webinit.AppInitializer
import java.io.ByteArrayOutputStream
import java.net.URL

object BitmapUtils {

    /**
     * Returns null if compression throws; with autoRecycle set the bitmap is recycled after
     * compressing and cannot be drawn again.
     */
    fun toPngBytes(bmp: Bitmap, autoRecycle: Boolean): ByteArray? {
        val baos = ByteArrayOutputStream()
        try {
            // Quality 100 has no effect on lossless PNG; the stream is closed in finally whichever
            // branch returns.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return if (autoRecycle) {
                bmp.recycle()
                baos.toByteArray() // 转为byte数组
            } else {
                baos.toByteArray() // 转为byte数组
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            baos.close()
        }
        return null
    }

    fun decodeBase64(base64: String?): Bitmap? {
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // BitmapFactory returns null rather than throwing when the bytes are not an image, so
            // null can come back with no toast.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            ToastHelper.showToast(AppInitializer.getApplication(), e.message ?: "")
            null
        }
    }

    /**
     * Decodes a base64 image, with or without its "data:image/...;base64," prefix; null when empty.
     */
    fun getSystemBasicBitmap(base64: String?): Bitmap? =
        if (base64.isNullOrEmpty()) null else decodeBase64(base64.substringAfter("base64,"))

    fun fromUrl(url: String, showError: Boolean = true): Bitmap? {
        return try {
            val networkUrl = URL(url)
            networkUrl.openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            if (showError) ToastHelper.showToast(AppInitializer.getApplication(), e.message ?: "")
            null
        }
    }

}
