package app.jsbridge

import android.content.Intent
import android.content.pm.ProviderInfo
import android.webkit.WebView
import app.webinit.AppInitializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.WebViewActivity
import com.ixmeto.library.container.DSWebView
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * A web page opened from the start in WebViewActivity: calls a plug-in through the bridge's JS
 * entry as the page's script would, and reads what the bridge hands back to the page.
 */
class PluginPage(url: String = "about:blank") {
    init {
        // The SDK's installer runs as the app starts (Robolectric makes a new app for each test);
        // the splash inits the SDK once the user agrees.
        // As Android does with the app's own providers, the installer gets the Application itself.
        XSWebSDKInstaller().attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
        if (!AppInitializer.isInitialized) AppInitializer.init(useSystemWebView = true)
    }

    val controller = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent().putExtra("key_url", url)
    ).setup()
    val activity: WebViewActivity get() = controller.get()
    val webView = activity.getWebView()
    private val systemWebView = webView.view as WebView
    private var calls = 0

    /** Calls `method` with `params` (JSON); returns the callback's name. */
    fun call(method: String, params: String = "{}"): String {
        val stub = "cb${++calls}"
        val args = JsonObject().apply { addProperty("data", params); addProperty("_dscbstub", stub) }
        val bridge = shadowOf(systemWebView).getJavascriptInterface(DSWebView.BRIDGE_NAME) as DSWebView.InnerJavascriptInterface
        bridge.call(method, args.toString())
        return stub
    }

    /** The page's answer to its call `stub`, or null when none came yet. */
    fun answer(stub: String, waitMs: Long = 0): JsonObject? {
        val end = System.currentTimeMillis() + waitMs
        do {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(systemWebView).lastEvaluatedJavascript
            if (script != null && script.startsWith("$stub(")) {
                val text = JSONArray("[" + script.substring(stub.length + 1, script.length - 1) + "]").getString(0)
                return JsonParser.parseString(text).asJsonObject
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return null
    }

    /** Calls and waits for the answer. */
    fun request(method: String, params: String = "{}", waitMs: Long = 0): JsonObject =
        answer(call(method, params), waitMs) ?: throw AssertionError("no answer to $method")
}
