/*
 * Builds a row of five text views in code: back, left text, a title taking the spare width,
 * refresh and right text. Listeners, visibility, title and colours are set through setters, and
 * colour strings go through Color.parseColor.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The page's toolbar: back, an optional left text button, the title, refresh and an optional
 * right text button.
 */
class XsToolBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * The left and right text buttons start with empty text; only their visibility can be changed
     * here.
     */
    private val backButton = button("返回")
    private val leftTextButton = button("")
    private val titleView = TextView(context).apply { gravity = Gravity.CENTER; textSize = 17f }
    private val refreshButton = button("刷新")
    private val rightTextButton = button("")

    init {
        gravity = Gravity.CENTER_VERTICAL
        // A 48 dp minimum height in pixels; density 3 gives 144 px.
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
        addView(backButton)
        addView(leftTextButton)
        // Width 0 with weight 1 lets the title fill whatever width the buttons leave and centres
        // its text there.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(refreshButton)
        addView(rightTextButton)
    }

    private fun button(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
    }

    fun setOnClickBackListener(listener: (View) -> Unit) = backButton.setOnClickListener(listener)

    fun setOnClickRefreshListener(listener: (View) -> Unit) = refreshButton.setOnClickListener(listener)

    fun setRefreshButtonVisibility(visibility: Int) {
        refreshButton.visibility = visibility
    }

    fun setRightTextButtonVisibility(visibility: Int) {
        rightTextButton.visibility = visibility
    }

    fun setLeftTextButtonVisibility(visibility: Int) {
        leftTextButton.visibility = visibility
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setTitleColor(color: String) {
        // parseColor throws IllegalArgumentException on unreadable text before the loop, so a bad
        // string leaves every colour unchanged.
        val parsed = Color.parseColor(color)
        for (view in listOf(backButton, leftTextButton, titleView, refreshButton, rightTextButton)) {
            view.setTextColor(parsed)
        }
    }

    fun setToolbarColor(color: String) = setBackgroundColor(Color.parseColor(color))

    /**
     * A colour is dark when its luminance is under one half.
     */
    fun isDarkColor(color: String): Boolean {
        val parsed = Color.parseColor(color)
        // Weighted sum of 0–255 channels, alpha ignored; pure red #FF0000 gives about 76, dark,
        // while pure green #00FF00 gives about 150, not dark.
        val luminance = 0.299 * Color.red(parsed) + 0.587 * Color.green(parsed) + 0.114 * Color.blue(parsed)
        return luminance < 128
    }
}
