/*
 * Version-update progress bar that paints its percentage in white text just behind the filled
 * edge. setProgress refreshes the fraction and label before calling the base setter, so onDraw
 * draws current values.
 */
package com.ixmeto.library.upgrade

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * 版本更新进度条
 */
class XsVersionProgressBar@JvmOverloads constructor(context: Context, attributeSet: AttributeSet): ProgressBar(context, attributeSet) {
    private var textPaint: Paint = Paint()
    private var progressFraction = 0f

    private var percentText = "0%"
    var rect = Rect()

    init {
        initPaint()
    }

    private fun setText(progress: Int) {
        // Example: progress 45 of max 200 gives 0.225, and the label is 22% because toInt
        // truncates.
        progressFraction = progress * 1.0f / max
        percentText = "${(progressFraction * 100).toInt()}%"
    }

    fun initPaint() {
        textPaint.run{
            isAntiAlias = true
            color = Color.WHITE

        }

    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.getTextBounds(percentText, 0, percentText.length, rect)
        // The text ends 35 pixels left of the filled edge.
        var offsetX = (width * progressFraction).toInt() - rect.right -35
        // Baseline and text size both use 80% of view height.
        var offsetY = (height *0.8).toInt()
        textPaint.textSize = height * 0.8f

        canvas.drawText(percentText, offsetX.toFloat(), offsetY.toFloat(), textPaint)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        setText(progress)
        super.setProgress(progress)
    }

}
