package app.jsbridge

import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebView
import app.base.BaseActivity
import app.webinit.AppInitializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.activity.WebViewActivity
import com.ixmeto.library.container.DSWebView
import com.ixmeto.offlinemodule.OfflineModuleTest
import org.json.JSONArray
import java.io.File
import java.util.concurrent.FutureTask
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A web page opened from the start in WebViewActivity: calls a plug-in through the bridge's JS
 * entry as the page's script would, and reads what the bridge hands back to the page. With [module],
 * a mini-program page instead: MiniProgramActivity as `MiniProgramActivity.navigate(app, module)` starts it.
 */
class PluginPage(url: String = "about:blank", module: String? = null) {
    init {
        // A mini-program page's module comes from the stub server of OfflineModuleTest, which serves the built-in home too.
        if (module != null) RuntimeEnvironment.getApplication().let { app ->
            File(OfflineModuleTest.folder, "home.zip").takeIf { !it.exists() }?.outputStream()?.use { app.assets.open("offline_resource/home.zip").copyTo(it) }
            app.getSharedPreferences("xs_shared_preference", 0).edit().putString("grape_setting.qt_server_url", OfflineModuleTest.server.baseUrl).commit()
        }
        // The SDK's installer runs as the app starts (Robolectric makes a new app for each test);
        // the splash inits the SDK once the user agrees.
        // As Android does with the app's own providers, the installer gets the Application itself.
        XSWebSDKInstaller().attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
        if (!AppInitializer.isInitialized) AppInitializer.init(useSystemWebView = true)
    }

    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(
        (if (module == null) WebViewActivity::class.java else MiniProgramActivity::class.java) as Class<BaseActivity>,
        if (module == null) Intent().putExtra("key_url", url) else RuntimeEnvironment.getApplication().let {
            MiniProgramActivity.navigate(it, module)
            shadowOf(it).nextStartedActivity
        }
    ).setup()
    val activity: BaseActivity get() = controller.get()
    val webView = (activity as? WebViewActivity)?.getWebView() ?: (activity as MiniProgramActivity).getWebView()
    private val systemWebView = webView.view as WebView
    private var calls = 0

    /** Waits until a mini-program page's module has loaded and its entry page opened, as a page's script runs only then. */
    fun loaded(): PluginPage {
        OfflineModuleTest.await("entry page") { webView.moduleInfo }
        return this
    }

    /** Calls `method` with `params` (JSON); returns the callback's name. */
    fun call(method: String, params: String = "{}"): String {
        val stub = "cb${++calls}"
        val args = JsonObject().apply { addProperty("data", params); addProperty("_dscbstub", stub) }
        val bridge = shadowOf(systemWebView).getJavascriptInterface(DSWebView.BRIDGE_NAME) as DSWebView.InnerJavascriptInterface
        onBridgeThread { bridge.call(method, args.toString()) }
        return stub
    }

    /** The page's answer to its call `stub`, or null when none came yet. */
    fun answer(stub: String, waitMs: Long = 0): JsonObject? {
        val end = System.currentTimeMillis() + waitMs
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val script = shadowOf(systemWebView).lastEvaluatedJavascript
            if (script != null && script.startsWith("$stub(")) {
                val text = JSONArray("[" + script.substring(stub.length + 1, script.length - 1) + "]").getString(0)
                looper.idle()
                return JsonParser.parseString(text).asJsonObject
            }
            // One main-thread task at a time, so that a later script cannot hide the answer.
            if (!looper.isIdle) looper.runOneTask() else if (System.currentTimeMillis() < end) Thread.sleep(10) else return null
        }
    }

    /** Calls and waits for the answer. */
    fun request(method: String, params: String = "{}", waitMs: Long = 0): JsonObject =
        answer(call(method, params), waitMs) ?: throw AssertionError("no answer to $method")
}

/**
 * Runs a page's call on a thread of its own, as Android runs it on the WebView's bridge thread (a
 * looper thread), while the main thread goes on with its tasks; then runs the tasks the call left
 * for the main thread.
 */
fun onBridgeThread(call: () -> Unit) {
    val bridge = HandlerThread("JavaBridge").apply { start() }
    val done = FutureTask(call)
    Handler(bridge.looper).post(done)
    val looper = shadowOf(Looper.getMainLooper())
    try {
        while (!done.isDone) if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
    } finally {
        bridge.quitSafely()
    }
    done.get()
    var ran = false
    Handler(Looper.getMainLooper()).post { ran = true }
    while (!ran) looper.runOneTask()
}
