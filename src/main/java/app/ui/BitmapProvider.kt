package app.ui

import android.graphics.Bitmap
import com.ixmeto.library.view.TinyAppLoading

/**
 * Loads the app icon as a square whose side is measuredWidth times iconScale.
 */
class BitmapProvider(private val loading: TinyAppLoading) : () -> Bitmap {
    override fun invoke(): Bitmap {
        return loading.loadAppIcon((loading.measuredWidth * loading.iconScale).toInt(), (loading.measuredWidth * loading.iconScale).toInt())
    }
}
