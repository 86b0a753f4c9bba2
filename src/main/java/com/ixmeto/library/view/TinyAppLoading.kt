/*
 * Draws a ring, the app icon centred in it and a dot at pointerX/pointerY; each draw while visible
 * posts message 0 to LoadingHandler after 16 ms, so ticks keep coming as long as drawing
 * continues.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import app.ui.BitmapProvider
import app.ui.FillPaintProvider
import app.ui.FillStrokePaintProvider
import app.ui.LoadingHandler
import app.ui.StrokePaintProvider

/**
 * The loading animation: the app's icon in a ring, with a dot running round the ring while the
 * view is shown.
 */
class TinyAppLoading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * onDraw only reads pointerX and pointerY; all three start at 0, so the dot sits at the
     * top-left corner until set.
     */
    var angle = 0.0
    var pointerX = 0f
    var pointerY = 0f
    val iconScale = 0.5f
    /**
     * Recomputed on each read; a 200 px wide view gives an 80 px ring radius.
     */
    val circleRadiusOf: Double get() = measuredWidth * 0.4

    private val ringPaint by lazy(StrokePaintProvider(this))
    private val pointerPaint by lazy(FillStrokePaintProvider(this))
    private val iconPaint by lazy(FillPaintProvider)
    private val icon by lazy(BitmapProvider(this))
    private val handler = LoadingHandler(this, Looper.getMainLooper())

    fun loadAppIcon(width: Int, height: Int): Bitmap {
        val drawable: Drawable = context.packageManager.getApplicationIcon(context.applicationInfo)
        // Both sides are kept at least 1 because createBitmap throws on a zero size, such as
        // before measuring.
        val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = measuredWidth / 2f
        val cy = measuredHeight / 2f
        canvas.drawCircle(cx, cy, circleRadiusOf.toFloat(), ringPaint)
        // Integer half width: a 101 px icon gives half 50 and is drawn into a 100 px square.
        val half = icon.width / 2
        canvas.drawBitmap(icon, null, Rect((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt()), iconPaint)
        canvas.drawCircle(pointerX, pointerY, 8f, pointerPaint)
        if (visibility == VISIBLE) handler.sendEmptyMessageDelayed(0, 16)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops any queued tick so none arrives after detaching.
        handler.removeCallbacksAndMessages(null)
    }
}
