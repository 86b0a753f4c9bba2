/*
 * Each call builds a new Paint, so the colour is read from resources again and changes made to one
 * returned paint never reach another.
 */
package app.ui

import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.webinit.R
import com.ixmeto.library.view.TinyAppLoading

/**
 * Anti-aliased filled paint coloured from R.color.xs_accent, resolved through loading's context.
 */
class FillStrokePaintProvider(private val loading: TinyAppLoading) : () -> Paint {
    override fun invoke(): Paint {
        return Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(loading.context, R.color.xs_accent)
        }
    }
}
