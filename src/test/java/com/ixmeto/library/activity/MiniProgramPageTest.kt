/*
 * Opens mini-program pages through MiniProgramActivity.navigate from a throwaway host activity and
 * checks what the built page does. That covers the web view it holds, the entry URL it loads,
 * request interception from module files, plug-in calls through the JavaScript bridge, result and
 * permission broadcasts, update offers, load errors with retry, the toolbar and progress layers,
 * and the debug button. Before each test the SDK is installed, the home bundle is placed in the
 * stub server's folder and the server URL is stored in shared preferences. The helpers read the
 * system WebView's shadow, and await polls the main looper until work from other threads shows up.
 */
package com.ixmeto.library.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManagerImpl
import androidx.appcompat.widget.AppCompatButton
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.jsbridge.onBridgeThread
import app.webinit.AppInitializer
import app.webinit.R
import com.google.gson.JsonObject
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.container.DSWebView
import com.ixmeto.library.container.WebViewContainer
import com.ixmeto.library.container.XsWebView
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModuleTest
import com.ixmeto.offlinemodule.OfflineModuleTest.Companion.await
import com.ixmeto.offlinemodule.OfflineModuleTest.Companion.publish
import com.ixmeto.offlinemodule.UpdateCallback
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import mode.OfflineMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Mini-program pages opened as the app opens them, with MiniProgramActivity.navigate, on the
 * built-in home module or on modules of the stub distribution server.
 */
@RunWith(RobolectricTestRunner::class)
class MiniProgramPageTest {
    /**
     * A getter, so each use fetches the current test application instead of one captured when the
     * test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // As the app starts: the SDK's installer, then the SDK's init once the user agreed.
        XSWebSDKInstaller().attachInfo(app, ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
        // AppInitializer keeps its state for the whole process, so init runs only when no earlier
        // test has run it.
        if (!AppInitializer.isInitialized) AppInitializer.init(useSystemWebView = true)
        // Copies the bundled home zip into the stub server's folder only when it is not there yet.
        File(OfflineModuleTest.folder, "home.zip").takeIf { !it.exists() }?.outputStream()?.use { app.assets.open("offline_resource/home.zip").copyTo(it) }
        // commit, not apply, so the server URL is written before any page is opened.
        app.getSharedPreferences("xs_shared_preference", 0).edit()
            .putString("grape_setting.qt_server_url", OfflineModuleTest.server.baseUrl).commit()
    }

    /**
     * Opens a page in offline mode with remote-first loading by default. Setting show to true
     * turns on both the toolbar and the loading layer.
     */
    private fun open(moduleId: String, load: LoadMode = LoadMode.REMOTE_FIRST, mode: OfflineMode = OfflineMode.OFFLINE,
                     show: Boolean = false): MiniProgramActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // navigate returns a launcher, and the !! fails the test if it is null. start makes the
        // host start the page for a result.
        MiniProgramActivity.navigate(host, moduleId, offlineMode = mode, offlineLoadType = load, showToolBar = show, showLoading = show)!!.start()
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(999, started.requestCode)
        // The intent the host started is replayed into a real MiniProgramActivity, which is taken
        // through its whole setup lifecycle.
        return Robolectric.buildActivity(MiniProgramActivity::class.java, started.intent).setup().get()
    }

    /**
     * The cast holds because init was given useSystemWebView = true, so every XsWebView here wraps
     * a system WebView.
     */
    private val XsWebView.system get() = view as WebView
    private fun loaded(web: XsWebView): String? = shadowOf(web.system).lastLoadedUrl
    /**
     * Falls back to an empty string before any script runs, so startsWith checks fail and await
     * keeps polling.
     */
    private fun script(web: XsWebView): String = shadowOf(web.system).lastEvaluatedJavascript ?: ""

    /**
     * A minimal main-frame GET request with no headers, which is all the web view client's
     * interception reads here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigateOpensTheModuleAndServesItsFiles() {
        val page = open("home", LoadMode.LOCAL_FIRST)
        val web = page.getWebView()
        // The page shows its web view inside a WebViewContainer, the first child of the content
        // frame.
        assertSame(web, (page.binding.contentFrame.getChildAt(0) as WebViewContainer).xsWebView)
        assertEquals("https://mpp.example/home/index.html", await("entry page") { loaded(web) })
        // The page's requests are answered from the module's files.
        val client = shadowOf(web.system).webViewClient
        // The !! fails the test if the page's client declines to answer the URL from the module.
        val response = client.shouldInterceptRequest(web.system, request("https://mpp.example/home/index.html"))!!
        assertEquals("text/html", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        // The response body must match, byte for byte, the file that the module context maps the
        // URL to.
        val file = web.moduleContext!!.getModuleRes("https://mpp.example/home/index.html").resource!!
        assertEquals(File(file).readText(), response.data.reader().readText())

        // Results for the page's plug-ins go out as local broadcasts.
        val received = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }
        // Both actions are watched, one for activity results and one for permission results.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("com.ixmeto.action.localBoradcast"))
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("com.ixmeto.action.localBoradcast.requestPermission"))
        page.startActivityForResult(Intent("pick"), 7)
        // receiveResult delivers the picker's result to the page as if the started activity had
        // returned it.
        shadowOf(page).receiveResult(Intent("pick"), Activity.RESULT_OK, Intent().putExtra("picked", "a.png"))
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        page.onRequestPermissionsResult(8, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // received is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The broadcasts arrive in the order they were sent: the activity result first, then the
        // permission result.
        assertEquals(7, received[0].getIntExtra("request_code", 0))
        assertEquals("a.png", received[0].getParcelableExtra<Intent>("result_data")!!.getStringExtra("picked"))
        assertEquals("android.permission.CAMERA", received[1].getStringArrayExtra("result_permissions")!![0])

        // Back both hands the event to the page's script and finishes the page.
        page.onBackPressed()
        assertTrue(script(web).startsWith("XSMiniProgramApi.onBackClick("))
        assertTrue(page.isFinishing)
    }

    @Test
    fun aNewerModuleIsOfferedToThePage() {
        // Only 1.0.0 is on the server when the page opens, so that is the version loaded.
        publish("shop", "1.0.0")
        val web = open("shop").getWebView()
        await("entry page") { loaded(web) }
        // Publishing 1.1.0 after the page has loaded gives the update check something newer to
        // find.
        publish("shop", "1.1.0")
        // The callback ignores everything, because the test checks only the script that the page
        // receives.
        web.checkForUpdates(object : UpdateCallback {
            override fun onUpdateAvailable(mppManifest: MppManifest) {}
            override fun onUpdateNotAvailable() {}
            override fun onUpdateError(msg: String) {}
        })
        val update = await("update") { script(web).takeIf { it.startsWith("XSMiniProgramApi.onUpdateReady(") } }
        // The script passed to onUpdateReady names the new version but leaves out the resource
        // map.
        assertTrue(update, update.contains("1.1.0") && !update.contains("resourceMap"))
    }

    /** Calls a plug-in as the page's script does; returns the page's answer. */
    private fun call(web: XsWebView, method: String, params: String): String {
        // Takes the object the web view registered under DSWebView.BRIDGE_NAME, which is what the
        // page's script calls.
        val bridge = shadowOf(web.system).getJavascriptInterface(DSWebView.BRIDGE_NAME) as DSWebView.InnerJavascriptInterface
        // data carries the params as a JSON string, and _dscbstub names the callback, so the
        // answer comes back as a script starting with cb(.
        val args = JsonObject().apply { addProperty("data", params); addProperty("_dscbstub", "cb") }
        onBridgeThread { bridge.call(method, args.toString()) }
        // Only a script that starts with cb( counts as the answer. Any other script still being
        // the last one makes await keep polling.
        return await(method) { script(web).takeIf { it.startsWith("cb(") } }
    }

    @Test
    fun pluginsAttachToTheMiniProgramPage() {
        val web = open("home", LoadMode.LOCAL_FIRST).getWebView()
        // The value is set in the mini domain and then read back through a second plug-in call.
        call(web, "XSSpApi.setValue", """{"domain":"mini","key":"k","value":"v"}""")
        // The answer carries the stored value as JSON inside a string, hence the escaped quotes.
        assertTrue(call(web, "XSSpApi.getValue", """{"domain":"mini","key":"k"}""").contains("""\"value\":\"v\""""))
    }

    /**
     * Gives null while the loading layer is hidden, so await keeps polling until the error shows.
     */
    private fun XsWebView.errorText(): String? =
        loadLayout.takeIf { it.visibility == View.VISIBLE }?.findViewById<TextView>(R.id.loading_error_message)?.text?.toString()

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // ghost is not published yet, so the remote-first load fails and the error text names the
        // module.
        val page = open("ghost")
        val failed = page.getWebView()
        assertTrue(await("error") { failed.errorText() }.contains("ghost"))
        publish("ghost", "1.0.0")
        // The module is published before retry is pressed.
        failed.loadLayout.findViewById<View>(R.id.loading_error_retry).performClick()
        // Advances the main looper's clock by 300 ms, so work posted with a delay up to that long
        // runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // The web view is fetched from the page again after the retry instead of reusing the
        // failed one.
        assertEquals("https://mpp.example/ghost/index.html", await("entry page") { loaded(page.getWebView()) })

        // Online, a module id is no address to load.
        assertEquals("跳转地址非法", await("error") { open("home", mode = OfflineMode.ONLINE).getWebView().errorText() })
        // In auto mode an address that no module serves is loaded online, and a module id is refused.
        val online = open("https://other.example/a.html", mode = OfflineMode.AUTO).getWebView()
        // An address that no module serves is loaded as it is.
        assertEquals("https://other.example/a.html", await("online page") { loaded(online) })
        assertEquals("跳转地址不正确", await("error") { open("nowhere", mode = OfflineMode.AUTO).getWebView().errorText() })
    }

    @Test
    fun loadingToolbarAndDebugLayers() {
        // show = true, so the toolbar and the loading layer with its progress text are present.
        val page = open("home", LoadMode.LOCAL_FIRST, show = true)
        val web = page.getWebView()
        await("entry page") { loaded(web) }
        val chrome = shadowOf(web.system).webChromeClient
        // The page's own loading fills the last 30% of the bar.
        chrome.onProgressChanged(web.system, 50)
        // Page progress 50 shows 85%: 70 + 50 × 0.3 = 85.
        assertEquals("85%", await("progress") { web.loadLayout.takeIf { it.visibility == View.VISIBLE }?.findViewById<TextView>(R.id.loading_error_progress)?.text })
        chrome.onProgressChanged(web.system, 100)
        // At 100 the loading layer is hidden, while the toolbar stays visible.
        await("loaded") { true.takeIf { web.loadLayout.visibility == View.GONE } }
        assertEquals(View.VISIBLE, web.xsToolbar.visibility)
        chrome.onReceivedTitle(web.system, "Home")
        // The toolbar's children are found by index: 0 is back, 2 is the title and 3 is refresh.
        // These checks break if that order changes.
        val title = web.xsToolbar.getChildAt(2) as TextView
        assertEquals("Home", title.text)
        // With a black toolbar color the title text turns white.
        web.setToolbarColors("#000000", "")
        assertEquals(android.graphics.Color.WHITE, title.currentTextColor)
        web.xsToolbar.getChildAt(3).performClick()
        assertEquals("window.flutterBridge.reloadPage();", script(web))
        web.xsToolbar.getChildAt(0).performClick()
        assertTrue(script(web).startsWith("XSMiniProgramApi.onBackClick("))
        web.hideToolbar()
        assertEquals(View.GONE, web.xsToolbar.visibility)

        // The debug console's button follows the app's debug switch.
        val button = Shadow.extract<ShadowWindowManagerImpl>(page.windowManager as WindowManagerImpl)
            .views.filterIsInstance<AppCompatButton>().single()
        // The page adds exactly one AppCompatButton to its window, and it starts hidden while
        // debug is off.
        assertEquals(View.GONE, button.visibility)
        AppInitializer.setDebugEnabled(true)
        // The debug switch takes effect through the main looper, so the looper is idled before
        // each check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, button.visibility)
        AppInitializer.setDebugEnabled(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, button.visibility)

        // The loading layer's close button ends the page.
        web.loadLayout.findViewById<View>(R.id.refresh_bar_close_button).performClick()
        // Closing from the loading layer finishes the activity.
        assertTrue(page.isFinishing)
    }
}
