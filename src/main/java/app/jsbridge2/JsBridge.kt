/*
 * Keeps one process-wide registry of JsHandler and ActivityMonitor instances. Lookups always
 * return the most recently added entry, so the last registration takes over until it is removed.
 * When a list is empty, the lookup returns null, and getActivityMonitor also logs a warning. Both
 * lists are public and mutable, and callers add and remove entries directly.
 */
package app.jsbridge2

import android.content.Intent
import com.tencent.smtt.sdk.WebView
import app.common.Logger2

class JsBridge {

  // Lazy 默认线程安全
  companion object {
    /**
     * Built on first access, and the lazy lock ensures only one JsBridge exists.
     */
    val instance: JsBridge by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      JsBridge()
    }
  }

  var handlers = mutableListOf<JsHandler>()
  var activityMonitors = mutableListOf<ActivityMonitor>()

  /**
   * 用于监听Activity的生命周期
   * 尤其是onActivityResult回调
   */
  abstract class ActivityMonitor {
    abstract fun onResume()

    abstract fun onPause()

    abstract fun onStop()

    abstract fun onDestroy()

    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    abstract fun onBackPressed()
  }

  abstract class JsHandler {
    abstract fun handle(jsMessage: JsMessage, webView: WebView, jsCallback: JsCallback)
  }

  interface JsCallback

  /**
   * 获取最新的Activity监听者
   */
  fun getActivityMonitor(): ActivityMonitor? {
    if (activityMonitors.isEmpty()) {
      Logger2.warn("activityMonitorList为空，请先调用addActivityMonitor")
      return null
    }
    // last() is the newest registration, since entries are added at the end.
    return activityMonitors.last()
  }

  /**
   * 获取最新的Handler监听者
   */
  fun getHandler(): JsHandler? {
    if (handlers.isEmpty()) {
      return null
    }
    return handlers.last()
  }
}
