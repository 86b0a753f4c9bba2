/*
 * These tests check XSBaseApi calls made through PluginPage. Runtime and system info are compared
 * against the activity and its WebView, reload and finish are checked, and a reload called from a
 * background thread must wait until the main looper runs.
 */
package base

import android.webkit.WebView
import app.jsbridge.PluginPage
import com.ixmeto.library.container.DSWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class XSBaseApiTest {

    private val page = PluginPage()

    /**
     * Asserts success and returns the data member of the answer.
     */
    private fun data(method: String) = page.request(method).also { assertEquals("success", it["flag"].asString) }["data"]

    @Test
    fun runtimeAndSystemInfo() {
        assertTrue(data("XSBaseApi.getRuntime").asJsonObject["isXs"].asBoolean)
        val info = data("XSBaseApi.getSystemInfo").asJsonObject
        val metrics = page.activity.resources.displayMetrics
        // screenWidth is in dp: pixels divided by density, cut to an int. For example, 1080 px at
        // density 2.75 gives 392.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), info["screenWidth"].asInt)
        assertEquals("1.0.0", info["appVersion"].asString)
        assertEquals("1", info["appVersionCode"].asString)
        assertEquals(page.activity.packageName, info["appId"].asString)
        assertEquals("Android", info["platform"].asString)
        // Under Robolectric the container runs on the system WebView.
        assertFalse(info["isX5"].asBoolean)
        // The user agent is read from the same WebView settings the container uses.
        assertEquals((page.webView.view as WebView).settings.userAgentString, info["userAgent"].asString)
    }

    @Test
    fun reloadThenFinish() {
        data("XSBaseApi.reload")
        val webView = shadowOf(page.webView.view as WebView)
        val end = System.currentTimeMillis() + 5_000
        // Polls the main looper for up to five seconds, so a reload posted to the main thread gets
        // to run.
        while (webView.reloadInvocations == 0 && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper()
        assertEquals(1, webView.reloadInvocations)
        data("XSBaseApi.finish")
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun reloadWaitsForTheMainThread() {
        val webView = shadowOf(page.webView.view as WebView)
        // The JavaScript interface the page's script calls. Here it is used directly, so the call
        // can come from a background thread.
        val bridge = webView.getJavascriptInterface(DSWebView.BRIDGE_NAME) as DSWebView.InnerJavascriptInterface
        val reloads = webView.reloadInvocations
        // A WebView is driven from the main thread only, so the reload waits until that thread runs.
        thread { bridge.call("XSBaseApi.reload", "{}") }.join()
        // Gives any reload done off the main thread time to happen before the count is checked.
        Thread.sleep(200)
        assertEquals(reloads, webView.reloadInvocations)
        // Idling the main looper runs the pending reload exactly once.
        ShadowLooper.idleMainLooper()
        assertEquals(reloads + 1, webView.reloadInvocations)
    }
}
