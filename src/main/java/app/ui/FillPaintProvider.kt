/*
 * Returns a new anti-aliased paint that both fills and strokes, leaving the default colour.
 */
package app.ui

import android.graphics.Paint

object FillPaintProvider : () -> Paint {
    override fun invoke(): Paint {
        return Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }
}
