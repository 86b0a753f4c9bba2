/*
 * A bar with close and refresh buttons whose click handlers come from the caller; its fixed id
 * lets a parent look it up.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.common.Logger2
import app.common.ToastHelper
import app.webinit.R

class RefreshBarView(context: Context) : RelativeLayout(context) {

    init {
        initView()
    }

    private fun initView() {
        Logger2.debug("${Logger2.getClassName(this)} initView")
        id = R.id.refresh_bar_view
        inflate(context, R.layout.refresh_bar, this)
        Logger2.debug("${Logger2.getClassName(this)} initView End")
    }

    fun setOnCloseClickListener(listener: View.OnClickListener) {
        val closeImg = findViewById<ImageView>(R.id.refresh_bar_close_button)
        closeImg.setOnClickListener(listener)
    }

    fun setOnRefreshClickListener(listener: View.OnClickListener) {

        val refreshImg = findViewById<ImageView>(R.id.refresh_bar_refresh_button)

        // The timer starts when the listener is set, not at zero, so a tap within three seconds of
        // setup only shows the toast. A tap 3500 ms after setup runs the listener, and the next
        // tap must come more than 3000 ms later.
        var lastClickTime = System.currentTimeMillis()
        // ignore refresh clicks within three seconds of the last one
        refreshImg.setOnClickListener {
            val click = System.currentTimeMillis()
            if (click - lastClickTime > 3000) {
                listener.onClick(it)
                lastClickTime = click
            } else {
                ToastHelper.showToast(context, "正在刷新,请稍候")
            }
        }
    }

}
