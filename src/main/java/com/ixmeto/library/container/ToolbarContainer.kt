package com.ixmeto.library.container

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import app.webview.WebViewBridgeCaller
import appconfig.AppConfig
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.library.view.XsToolBar

/**
 * 带 Toolbar 容器的 WebView
 * 提供统一的 Toolbar 管理功能
 *
 * @param showToolbar 是否启用 Toolbar，默认 false
 */
open class ToolbarContainer(
    context: Context,
    attrs: AttributeSet? = null,
    var showToolbar: Boolean = false
) : DebugWebView(context, attrs) {

    /**
     * 延迟初始化的 Toolbar
     */
    val xsToolbar: XsToolBar by lazy {
        XsToolBar(context)
    }

    /**
     * Reading xsToolbar here forces the lazy instance during construction, so it is never deferred
     * in practice.
     */
    init {
        // Top padding equals the value ImmersionBar.getStatusBarHeight gives for this context, so the toolbar sits
        // below that space.
        xsToolbar.setPadding(0, ImmersionBar.getStatusBarHeight(this.context), 0, 0)
        xsToolbar.setToolbarColor(AppConfig.toolbarColor)
        xsToolbar.setRefreshButtonVisibility(View.GONE)
        xsToolbar.setRightTextButtonVisibility(View.GONE)
        xsToolbar.setOnClickBackListener { v -> onBackClicked(v) }
        xsToolbar.setOnClickRefreshListener { v -> onRefreshClicked(v) }
    }

    /**
     * 点击返回按钮
     */
    private fun onBackClicked(v: View?) {
        // Nothing happens when no pageController is set.
        pageController?.handleBackPress()
    }

    /**
     * 点击刷新按钮
     */
    private fun onRefreshClicked(v: View?) {
        with(WebViewBridgeCaller) { reloadPage() }
    }

    /**
     * 隐藏整个 Toolbar
     */
    fun hideToolbar() {
        xsToolbar.visibility = View.GONE
    }

    /**
     * 完全隐藏 Toolbar 及所有按钮
     */
    fun hideToolbarCompletely() {
        // Unlike hideToolbar, this also hides the right, refresh and left buttons, so showing the
        // toolbar again does not bring them back.
        xsToolbar.apply {
            visibility = View.GONE
            setRightTextButtonVisibility(View.GONE)
            setRefreshButtonVisibility(View.GONE)
            setLeftTextButtonVisibility(View.GONE)
        }
    }

    /**
     * 设置 Toolbar 颜色
     *
     * @param bgColor 背景色（Hex格式，如 #FFFFFF）
     * @param titleColor 标题色
     */
    fun setToolbarColors(bgColor: String, titleColor: String) {
        xsToolbar.setToolbarColor(bgColor)

        var finalTitleColor = titleColor
        // On a light background the default title colour is black and status bar icons turn dark;
        // otherwise the default is white and icons turn light. A non-empty titleColor is always
        // kept.
        if (!xsToolbar.isDarkColor(bgColor)) {
            if (TextUtils.isEmpty(titleColor)) {
                finalTitleColor = "#000000"
            }
            getActivity()?.let { activity ->
                ImmersionBar.with(activity, false).apply {
                    statusBarDarkFont(true)
                    init()
                }
            }
        } else {
            if (TextUtils.isEmpty(titleColor)) {
                finalTitleColor = "#FFFFFF"
            }
            getActivity()?.let { activity ->
                ImmersionBar.with(activity, false).apply {
                    statusBarDarkFont(false)
                    init()
                }
            }
        }
        xsToolbar.setTitleColor(finalTitleColor)
    }

    /**
     * 显示 toolbar（如果 showToolbar=true）
     */
    fun showToolbarIfEnabled() {
        // When showToolbar is false this call leaves the visibility unchanged.
        if (showToolbar) {
            xsToolbar.visibility = View.VISIBLE
        }
    }

    /**
     * 设置 Toolbar 标题
     *
     * @param title 标题文本
     */
    fun setToolbarTitle(title: String) {
        xsToolbar.setTitle(title)
    }
}
