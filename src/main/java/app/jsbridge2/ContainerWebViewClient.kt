/*
 * Serves pages from offline packages and tracks each page load for the container. For an
 * OfflineWebView whose package is ready, requests are answered from local files and fall back to
 * the network when no file matches. The page gets window.deviceInfo on every page start and
 * history update. The redirected and initialLoad flags are shared across callbacks so that
 * finishLoading fires only when a load ends without a redirect. In order: onPageStarted clears
 * initialLoad, then any later URL override sets redirected, and onPageFinished then either
 * finishes the load or clears the redirect.
 */
package app.jsbridge2

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.ixmeto.library.container.XsWebView as ContainerWebView
import com.ixmeto.library.container.DSWebView
import com.ixmeto.library.container.OfflineWebView
import app.common.DimensionUtils
import app.common.Logger2
import app.common.WebViewPool
import common.getStatusBarHeight
import app.webview.ViewTouchSimulator
import app.webinit.toStringOrEmpty as jsonAsString
import java.io.FileInputStream

/**
 * 加载离线包的文件
 */
open class ContainerWebViewClient : WebViewClient() {

  /**
   * 重定向标记
   */
  private var redirected = false

  /**
   * 标记是不是首次加载
   */
  private var initialLoad = true

  /**
   * Mutates the given map and returns that same map. Every locally served response allows any
   * origin and header, with credentials.
   */
  fun addCorsHeaders(headers: HashMap<String, String>): HashMap<String, String> {
    headers["Access-Control-Allow-Origin"] = "*"
    headers["Access-Control-Allow-Headers"] = "*"
    headers["Access-Control-Allow-Credentials"] = "true"
    return headers
  }

  /**
   * 注入设备的相关数据给html页面用
   */
  private fun injectDeviceInfo(view: WebView) {
    // The page reads the status bar height in dp, so it can lay out content under the system bar.
    val deviceInfoMap = HashMap<String, Any?>()
    deviceInfoMap["statusBarHeight"] = with(DimensionUtils) {
      view.context.getStatusBarHeight()
        .pxToDpWith(view.context)
    }
    // The result of the script is ignored, since no callback is passed.
    view.evaluateJavascript(
      "window.deviceInfo = ${deviceInfoMap.jsonAsString()}",
      null
    )
  }

  /**
   * 处理跳转
   */
  private fun handleOverrideUrl(url: String?, view: WebView?): Boolean {
    if (view == null) {
      return false
    }
    Logger2.debug("${Logger2.getClassName(this)} overrideUrl:$url")
    val activity = view.context
    // This in-page URL closes the page by calling onBackPressed on the host Activity, found either
    // directly or inside a MutableContextWrapper. Returning true keeps the WebView from loading
    // the URL.
    if (url == "app://closeWebView") {
      if (activity is Activity) {
        activity.onBackPressed()
      } else if (activity is MutableContextWrapper
        && activity.baseContext is Activity
      ) {
        (activity.baseContext as Activity).onBackPressed()
      }
      return true
    } else {
      // The first override after creation or after a finished load is treated as the initial load.
      // Any override after onPageStarted counts as a redirect.
      if (!initialLoad) {
        redirected = true
      }

      initialLoad = false
    }
    // Returning false lets the WebView load every other URL itself.
    return false
  }

  override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
    super.doUpdateVisitedHistory(view, url, isReload)
    if (view == null) {
      return
    }
    // Injects deviceInfo on every history change as well as on page start, so the value is present
    // after in-page navigation.
    injectDeviceInfo(view)
    val history = view.copyBackForwardList()
    val size = history.size
    // Logs each back/forward entry locally; record is false.
    for (i in 0 until size) {
      Logger2.info(
        "${Logger2.getClassName(this)} history index:$i url:${history.getItemAtIndex(i).url}",
        record = false
      )
    }

    /**
     * 如果是webView的history是初始化的东西，则需要清除
     */
    if (history.size > 0
      && (history.getItemAtIndex(0).url.contains("data:text/html")
        || history.getItemAtIndex(0).url.contains("about:blank"))
    ) {
      // Drops the whole history when its first entry is a data:text/html or about:blank
      // placeholder, so back navigation cannot land on it.
      view.clearHistory()
    }
  }

  /**
   * 加载完成，兼容重定向
   */
  override fun onPageFinished(view: WebView, url: String) {
    super.onPageFinished(view, url)
    val className = Logger2.getClassName(this)
    Logger2.debug("$className onPageFinished url:$url")
    (view as? ContainerWebView)?.onPageStopped()
    // Trace of a redirect: onPageStarted sets initialLoad false, then an override sets redirected
    // true. The first onPageFinished takes the else branch and only clears redirected. The next
    // onPageFinished sees no redirect, sets initialLoad true and may call finishLoading.
    if (!redirected) {
      initialLoad = true
    }
    if (initialLoad && !redirected) {
      // Only progress 100 passes this check, so a finish reported early does not end the loading
      // state.
      if (view.progress > 99) {
        (view as? ContainerWebView)?.finishLoading()
      }
    } else {
      redirected = false
    }
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    Logger2.debug("${Logger2.getClassName(this)} onPageStarted url:$url")
    // From here on, any shouldOverrideUrlLoading call counts as a redirect.
    initialLoad = false
    if (view != null) {
      injectDeviceInfo(view)
      ViewTouchSimulator.simulateClick(view)
      (view as? DSWebView)?.resetState()
    }
  }

  /**
   * 当资源请求失败的时候
   */
  override fun onReceivedError(
    webview: WebView,
    request: WebResourceRequest,
    error: WebResourceError
  ) {
    super.onReceivedError(webview, request, error)
    // Only main-frame failures show the error view. Failed subresources are left to the page.
    if (request.isForMainFrame) {
      (webview as? ContainerWebView)
        ?.showError(error.description.toString())
    }
  }

  override fun onReceivedSslError(
    webview: WebView,
    handler: SslErrorHandler,
    error: SslError
  ) {
    // Rejects every certificate error, so such loads never go ahead.
    handler.cancel()
  }

  override fun onRenderProcessGone(
    webview: WebView?,
    detail: RenderProcessGoneDetail
  ): Boolean {
    Logger2.warn("${Logger2.getClassName(this)} onRenderProcessGone start")
    // 在Android 8.0之前，没有这些回调
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false
    }
    // When there was no crash, this view shows the error, is destroyed and is removed from
    // WebViewPool so it is not handed out again. Returning true marks the event as handled.
    if (!detail.didCrash()) {
      // 走到这块应该是系统主动把WebView的渲染进程杀死了
      Logger2.warn("${Logger2.getClassName(this)} onRenderProcessGone did no crash")
      (webview as? ContainerWebView)?.apply {
        showError("页面渲染异常~\n请退出后重试")
        destroy()
        WebViewPool.removeFromPools(this)
      }
      return true
    } else {
      Logger2.warn("${Logger2.getClassName(this)} onRenderProcessGone did crash")
      return super.onRenderProcessGone(webview, detail)
    }
  }

  override fun shouldInterceptRequest(
    view: WebView?,
    request: WebResourceRequest
  ): WebResourceResponse? {
    Logger2.info("${Logger2.getClassName(this)} shouldInterceptRequest start ${request.url}")
    val moduleWebView = view as? OfflineWebView
    // Requests go to the network when the view is not an OfflineWebView or when its package is not
    // ready yet.
    if (moduleWebView == null || !moduleWebView.offlineReady) {
      Logger2.info("${Logger2.getClassName(this)} interceptReq online ${request.url}")
      return super.shouldInterceptRequest(view, request)
    }

    // The !! assumes moduleContext is set whenever offlineReady is true.
    val moduleContext = moduleWebView.moduleContext!!
    val urlString = request.url.toString()
    val moduleRes = moduleContext.getModuleRes(urlString)
    // An empty resource path means the package has no file for this URL, so the request goes
    // online.
    if (TextUtils.isEmpty(moduleRes.resource)) {
      Logger2.info("${Logger2.getClassName(this)} interceptReq findOffline fail ${request.url}")
      return super.shouldInterceptRequest(view, request)
    } else {
      Logger2.info("${Logger2.getClassName(this)} interceptReq findOffline success ${request.url}")
      // Answers with status 200, the package's MIME type and encoding, and CORS headers. The body
      // is streamed straight from the local file.
      return WebResourceResponse(
        moduleRes.mimeType,
        moduleRes.encoding,
        200,
        "ok",
        addCorsHeaders(hashMapOf()),
        FileInputStream(moduleRes.resource)
      )
    }
  }

  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    return handleOverrideUrl(url, view)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // A null request becomes "", which is not the close URL, so it only goes through the redirect
    // tracking.
    val url = request?.url?.toString() ?: ""
    return handleOverrideUrl(url, view)
  }

}
