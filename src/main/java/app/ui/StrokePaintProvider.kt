/*
 * Builds a new anti-aliased 6-pixel outline paint on each call, coloured from R.color.loading_ring
 * through the loading view's context.
 */
package app.ui

import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.webinit.R
import com.ixmeto.library.view.TinyAppLoading

class StrokePaintProvider(private val loading: TinyAppLoading) : () -> Paint {
    override fun invoke(): Paint {
        return Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            isAntiAlias = true
            color = ContextCompat.getColor(loading.context, R.color.loading_ring)
        }
    }
}
