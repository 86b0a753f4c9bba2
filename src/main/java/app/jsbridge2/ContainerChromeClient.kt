/*
 * Handles web content callbacks for the container. It forwards page console output to Logger2,
 * drives the loading bar and shows the page title in the toolbar. It also sends HTML file inputs
 * to FileChooser and passes the picked file back through the WebView's callback. Every path in
 * onShowFileChooser answers the callback, using an empty array when nothing is picked, so the
 * page's file input is never left waiting. Views that do not implement LoadingWebView or
 * ToolbarContainer skip the progress and title steps.
 */
package app.jsbridge2

import android.net.Uri
import android.text.TextUtils
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.ixmeto.library.container.XsWebView as ContainerWebView
import com.ixmeto.library.container.LoadingWebView
import com.ixmeto.library.container.OfflineWebView
import com.ixmeto.library.container.ToolbarContainer
import app.common.FileChooser
import app.common.Logger2
import app.common.ToastHelper
import app.webinit.AppInitializer

/**
 * 监测WebView的标题，唤起文件选择器
 */
open class ContainerChromeClient : WebChromeClient() {

  override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
    // Uses null-safe calls, so a null message still logs, with "null" in each field.
    val msg = "[WEB_LOG][${message?.messageLevel()}][${message?.sourceId()}:${message?.lineNumber()}]:${message?.message()}"

    // 使用if做特判，过滤，不上报日志
    val reportConditions =
      !msg.contains("was loaded over HTTPS, but requested an insecure image")
    Logger2.info(msg, record = reportConditions)
    return super.onConsoleMessage(message)
  }

  override fun onProgressChanged(view: WebView, newProgress: Int) {
    super.onProgressChanged(view, newProgress)
    // Plain pages show raw progress. Offline module pages have a moduleContext and map 0–100 onto
    // 70–100: for example, 50 becomes (50 * 0.3).toInt() + 70 = 85.
    if ((view as? OfflineWebView)?.moduleContext == null) {
      (view as? LoadingWebView)
        ?.showProgress(newProgress, "资源加载中...")
    } else {
      (view as? LoadingWebView)
        ?.showProgress((newProgress * 0.3).toInt() + 70, "资源加载中...")
    }
  }

  /**
   * 监测网页的标题
   */
  override fun onReceivedTitle(webview: WebView, title: String?) {
    super.onReceivedTitle(webview, title)
    Logger2.info("${Logger2.getClassName(this)} onReceivedTitle title:$title")
    // isEmpty is true for null as well as "", so the title!! below cannot throw. An empty title
    // leaves the toolbar as it is.
    if (!TextUtils.isEmpty(title)) {
      val container = webview as? ToolbarContainer
      container?.showToolbarIfEnabled()
      container?.setToolbarTitle(title!!)
    }
  }

  /**
   * 唤起文件选择器，选择结果通过callback返回
   */
  override fun onShowFileChooser(
    webview: WebView,
    callback: ValueCallback<Array<Uri>>,
    params: FileChooserParams
  ): Boolean {
    Logger2.info("${Logger2.getClassName(this)} onShowFileChooser acceptTypes:${params.acceptTypes.joinToString(",")}")
    // The cast has no check, so this path expects a ContainerWebView.
    val activity = (webview as ContainerWebView).getActivity()
    val hostActivity = activity as? app.base.BaseActivity
    if (hostActivity == null) {
      // Answers the pending callback with no files before bailing out, so the page's input is
      // released.
      callback.onReceiveValue(arrayOf())
      ToastHelper.showToast(
        AppInitializer.getApplication(),
        "未知错误，请退出App后重试"
      )
      return false
    }
    FileChooser
      .chooseFile(hostActivity, params.acceptTypes) { url ->
        Logger2.info("${Logger2.getClassName(this)} onSelected:$url")
        // An empty url from the chooser means nothing was picked, and it is passed on as an empty
        // array.
        if (url.isEmpty()) {
          callback.onReceiveValue(arrayOf())
        } else {
          callback.onReceiveValue(arrayOf(Uri.parse(url)))
        }
      }
    // Returning true tells the WebView the callback will be answered later, from the chooser's
    // result.
    return true
  }
}
