/*
 * Places a full-screen loading/error view and a thin progress bar over a toolbar container, and
 * the showFullLoading and showProgress flags choose between them. Every UI change is posted
 * through runOnMain. The loading screen is requested on construction. showLoading sends progress
 * to the full view or to the bar, and calls finishLoading once progress exceeds 99; finishLoading
 * hides the loading view, completes the bar and clears isInitLoading.
 */
package com.ixmeto.library.container

import android.content.Context
import android.util.AttributeSet
import com.ixmeto.library.view.WebProgress
import app.common.Logger2
import app.common.runOnMain
import app.ui.LoadingErrorView
import app.ui.RefreshBarView

open class LoadingWebView constructor(context: Context, attrs: AttributeSet?) :
    ToolbarContainer(context, attrs) {
    val loadLayout by lazy {
        LoadingErrorView(context)
    }
    private val actionLayout by lazy {
        RefreshBarView(context)
    }
    val webProgress: WebProgress by lazy {
        WebProgress(context)
    }
    var showFullLoading: Boolean = false
    var showProgress: Boolean = false
    var isDestroy = false
    var isInitLoading = true

    /**
     * The refresh bar sits inside the loading view. Its close button finishes the activity and its
     * refresh button releases the container through pageController.
     */
    init {
        runOnMain {
            loadLayout.addView(actionLayout)
            actionLayout.setOnCloseClickListener { view ->
                pageController?.finishActivity()
            }
            actionLayout.setOnRefreshClickListener { v ->
                pageController?.releaseContainer()
            }
            showLoading()
        }
    }

    /**
     * 加载异常部分
     */
    fun showError(errMsg: String) {
        runOnMain {
            Logger2.trace("${Logger2.tagOf(this)} errorLoading")
            hideToolbar()
            // After destroy, the error is shown without the callback that releases the container.
            if (!isDestroy) {
                loadLayout.showError(errMsg) {
                    pageController?.releaseContainer()
                }
            } else {
                loadLayout.showError(errMsg)
            }
        }
    }

    public override fun destroy() {
        isDestroy = true
        super.destroy()
    }

    /**
     * 加载完成部分
     */
    fun finishLoading() {
        runOnMain {
            showToolbarIfEnabled()
            loadLayout.showProgress(100, "加载完成")
            loadLayout.hide()
            webProgress.finish()
            isInitLoading = false
        }
    }

    fun showProgress(progress: Int, msg: String) = showLoading(progress, msg)

    open fun showLoading(
        progress: Int = 0,
        msg: String = "加载中",
        force: Boolean = false
    ) {
        runOnMain {
            // 未开启任何加载展示且非强制时，直接结束加载
            if (!showFullLoading && !showProgress && !force) {
                finishLoading()
                return@runOnMain
            }
            // 不是加载页，且显示非强制的加载页时，隐藏加载
            if (!isInitLoading && !force) {
                finishLoading()
                return@runOnMain
            }
            // For example, 100 finishes loading, while 40 with only showProgress set moves the bar
            // to 40.
            if (progress > 99) {
                finishLoading()
            } else {
                if (showFullLoading) {
                    loadLayout.showProgress(progress, msg)
                } else if (showProgress) {
                    webProgress.webProgress = progress
                } else {
                    loadLayout.showProgress(progress, msg)
                }
            }
        }
    }
}
