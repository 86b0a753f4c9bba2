/*
 * Once a point listener is set, the view consumes every touch. On each finger lift it maps the
 * point back through the padding and the inverted image matrix into drawable coordinates. Where a
 * bitmap drawable's pixel size differs from its intrinsic size, the point is then scaled to bitmap
 * pixels. Without a listener, touches get the normal ImageView handling.
 */
package com.ixmeto.scan.api.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that reports where its image was tapped, in the shown bitmap's own pixels.
 */
class PositionedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun interface OnPointClickListener {
        fun onClick(x: Float, y: Float)
    }

    private var pointListener: OnPointClickListener? = null

    /**
     * This overload takes a point listener, not a View.OnClickListener. Passing null restores the
     * default touch handling.
     */
    fun setOnClickListener(listener: OnPointClickListener?) {
        pointListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = pointListener ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            // With no image there is nothing to map, but the touch is still consumed.
            val drawable = drawable ?: return true
            // View point -> drawable point, then drawable -> bitmap pixels where their sizes differ.
            val point = floatArrayOf(event.x - paddingLeft, event.y - paddingTop)
            val inverse = Matrix()
            // If the image matrix cannot be inverted, invert returns false and leaves inverse as
            // the identity. The point then stays in padded view coordinates.
            imageMatrix.invert(inverse)
            inverse.mapPoints(point)
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            if (bitmap != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                // Example: a bitmap 200 pixels wide whose drawable reports an intrinsic width of
                // 100 turns drawable x 30 into 30 × 200 / 100 = 60.
                point[0] = point[0] * bitmap.width / drawable.intrinsicWidth
                point[1] = point[1] * bitmap.height / drawable.intrinsicHeight
            }
            listener.onClick(point[0], point[1])
        }
        // The down event must be consumed too, or the later up event would not arrive.
        return true
    }
}
