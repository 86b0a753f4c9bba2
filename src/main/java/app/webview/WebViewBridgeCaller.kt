/*
 * Calls functions on the page's window.flutterBridge object from native code. On API 19 and above
 * it uses evaluateJavascript and logs the result; below that it loads a javascript: URL, which
 * gives no result.
 */
package app.webview

import android.os.Build
import app.common.Logger2
import com.tencent.smtt.sdk.WebView

object WebViewBridgeCaller {

    fun WebView.reloadPage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("window.flutterBridge.reloadPage();") {
                Logger2.debug("执行js方法：refresh， callback result: $it")
            }
        }else{
            loadUrl("javascript:window.flutterBridge.reloadPage();")
        }
    }

    fun WebView.runJs(method: String, jsonStr: String? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // jsonStr goes in verbatim as the argument, so runJs("refresh", "{}") runs
            // window.flutterBridge.refresh({}), and a null jsonStr gives refresh().
            evaluateJavascript("window.flutterBridge.$method(${jsonStr ?: ""});") {
                Logger2.debug("执行js方法：${method}, callback result: $it")
            }
        }else{
            loadUrl("javascript:window.flutterBridge.$method(${jsonStr ?: ""});")
        }
    }
}
