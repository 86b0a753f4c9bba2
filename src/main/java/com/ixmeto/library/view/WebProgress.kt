/*
 * A horizontal progress bar that reappears on every progress update and hides when finished.
 */
package com.ixmeto.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * The thin bar that shows how far the page has loaded.
 */
class WebProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    var webProgress: Int
        get() = progress
        set(value) {
            visibility = View.VISIBLE
            progress = value
        }

    fun finish() {
        progress = 100
        // GONE rather than INVISIBLE, so the bar gives up its layout space until the next update.
        visibility = View.GONE
    }
}
