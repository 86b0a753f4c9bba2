/*
 * Robolectric tests of the debug bridge on a DebugPage, a module page opened in
 * MiniProgramActivity. The first test turns the floating debug button on and off and checks
 * eventId handling. It then sends log, network, performance and storage data before the page
 * loads, and finds that data under the debug panel's tabs. The second test runs the page's network
 * script in Rhino with a fake XMLHttpRequest whose bridge forwards to page.call. It then opens the
 * network detail screen and reads the JSON trees it shows.
 */
package normetra

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.debug.DebugPanel
import com.ixmeto.debug.DebugNetworkDetailActivity
import com.ixmeto.debug.jsonview.JsonRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugJsBridgeTest {

    @Test
    fun pageCallsFillTheDebugPanelAndTheScriptsGoInOnceThePageHasLoaded() {
        val page = DebugPage()
        // The page turns the debug console on and off.
        page.call("XSMiniProgramApi.enableDebug", """{"enable":true}""")
        // debugButton() expects exactly one AppCompatButton among the window manager's views, so
        // it fails if the button was never added.
        assertEquals(View.VISIBLE, page.debugButton().visibility)
        page.call("XSMiniProgramApi.enableDebug", "{}")
        assertEquals(View.GONE, page.debugButton().visibility)

        // call() returns the last script sent to the WebView: the callback stub "cb" invoked with
        // the result JSON as an escaped string. A missing eventId gives flag "fail" and code -1.
        assertEquals("cb(\"{\\\"flag\\\":\\\"fail\\\",\\\"code\\\":-1,\\\"msg\\\":\\\"调用失败，eventId为空\\\"}\")",
            page.call("XSDebugApi.updateTrackingEventId", "{}"))
        assertTrue(page.call("XSDebugApi.updateTrackingEventId", """{"eventId":"e1"}""")!!.contains("success"))

        // All four calls come before finishLoading, so the panel must keep what was sent before
        // the page loaded.
        page.call("XSDebugApi.log", """{"method":"warn","args":"hello page"}""")
        page.call("XSDebugApi.network", """{"id":"x1","data":{"url":"https://api.example/a","method":"GET","status":"200"}}""")
        page.call("XSDebugApi.performance", """{"url":"https://page.example/","dns":"7"}""")
        page.call("XSDebugApi.storage", """{"list":[{"type":"cookie","name":"sid","value":"42"}]}""")
        page.finishLoading()
        val storageScript = page.activity.assets.open("XsStorageSDK.js").reader().readText()
        // After onPageFinished, the last script evaluated is XsStorageSDK.js verbatim, so it goes
        // in after any other injected script.
        assertEquals(storageScript, page.shadow.lastEvaluatedJavascript)

        // The menu now holds the page's debug panel, with what the page sent under each tab.
        page.tapMenu("H5调试")
        // The panel lives in the latest dialog; single() fails if zero or several panels are
        // found.
        val panel = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<DebugPanel>().single()
        assertTrue(panel.texts().contains("hello page"))
        // Pairs each tab's name with a text it must show, such as the performance entry rendered
        // as "dns:7".
        for ((tab, shown) in listOf("性能" to "dns:7", "网络" to "https://api.example/a", "存储" to "42")) {
            panel.tap(tab)
            // Idling after the tap lets the tab's content bind before its texts are read.
            page.idle()
            assertTrue(tab, panel.texts().contains(shown))
        }
    }

    @Test
    fun theNetworkScriptHandsJsonBodiesOnAsTrees() {
        val page = DebugPage()
        // The page's network script, run by a JS engine on one request of the page; its bridge calls reach the page's bridge.
        val context = Context.enter().apply { optimizationLevel = -1 }
        try {
            val scope = context.initStandardObjects()
            // Exposes the Kotlin page as the global "page", so the fake _dsbridge can call
            // page.call.
            scope.put("page", scope, Context.javaToJS(page, scope))
            // The fake bridge unwraps "data" from the args JSON before passing it on. The fake
            // XMLHttpRequest keeps the loadend listener, so the script's request can be finished
            // by hand below.
            context.evaluateString(scope, """
                var window = this;
                window._dsbridge = { call: function (method, args) { page.call(method, JSON.parse(args).data); } };
                function XMLHttpRequest() {}
                XMLHttpRequest.prototype = { open: function () {}, setRequestHeader: function () {}, send: function () {},
                    addEventListener: function (event, listener) { this.loadend = listener; },
                    getAllResponseHeaders: function () { return ''; } };
                ${page.activity.assets.open("XsNetworkSDK.js").reader().readText()}
                var xhr = new XMLHttpRequest();
                xhr.open('POST', 'https://api.example/a');
                xhr.send('{"q":1}');
                xhr.readyState = 4; xhr.status = 200; xhr.responseType = ''; xhr.responseText = '{"code":0}';
                xhr.loadend();
            """, "page", 1, null)
        } finally {
            // Exit pairs with the enter above on this thread, and runs even if evaluation throws.
            Context.exit()
        }
        page.finishLoading()
        page.tapMenu("H5调试")
        val panel = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<DebugPanel>().single()
        panel.tap("网络")
        page.idle()
        (panel.all().first { it is TextView && it.text == "https://api.example/a" }.parent as View).performClick()
        val app = RuntimeEnvironment.getApplication()
        val detail = Robolectric.buildActivity(DebugNetworkDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rows = detail.window.decorView.all().filterIsInstance<RecyclerView>().first().rows()
        // Keeps only JsonRecyclerViews with an adapter, and reads each of their rows as its one
        // text.
        val trees = rows.flatMap { it.all() }.filterIsInstance<JsonRecyclerView>().filter { it.adapter != null }.map { tree -> tree.rows().map { it.texts().single() } }
        // Headers, payload and answer, each a tree.
        assertEquals(listOf(listOf("{0}"), listOf("- {1}", "\"q\": 1"), listOf("{0}"), listOf("- {1}", "\"code\": 0")), trees)
    }
}
