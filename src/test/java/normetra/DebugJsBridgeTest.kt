package normetra

import android.view.View
import app.debug.DebugPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugJsBridgeTest {

    @Test
    fun pageCallsFillTheDebugPanelAndTheScriptsGoInOnceThePageHasLoaded() {
        val page = DebugPage()
        // The page turns the debug console on and off.
        page.call("XSMiniProgramApi.enableDebug", """{"enable":true}""")
        assertEquals(View.VISIBLE, page.debugButton().visibility)
        page.call("XSMiniProgramApi.enableDebug", "{}")
        assertEquals(View.GONE, page.debugButton().visibility)

        assertEquals("cb(\"{\\\"flag\\\":\\\"fail\\\",\\\"code\\\":-1,\\\"msg\\\":\\\"调用失败，eventId为空\\\"}\")",
            page.call("XSDebugApi.updateTrackingEventId", "{}"))
        assertTrue(page.call("XSDebugApi.updateTrackingEventId", """{"eventId":"e1"}""")!!.contains("success"))

        page.call("XSDebugApi.log", """{"method":"warn","args":"hello page"}""")
        page.call("XSDebugApi.network", """{"id":"x1","data":{"url":"https://api.example/a","method":"GET","status":"200"}}""")
        page.call("XSDebugApi.performance", """{"url":"https://page.example/","dns":"7"}""")
        page.call("XSDebugApi.storage", """{"list":[{"type":"cookie","name":"sid","value":"42"}]}""")
        page.finishLoading()
        val storageScript = page.activity.assets.open("XsStorageSDK.js").reader().readText()
        assertEquals(storageScript, page.shadow.lastEvaluatedJavascript)

        // The menu now holds the page's debug panel, with what the page sent under each tab.
        page.tapMenu("H5调试")
        val panel = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<DebugPanel>().single()
        assertTrue(panel.texts().contains("hello page"))
        for ((tab, shown) in listOf("性能" to "dns:7", "网络" to "https://api.example/a", "存储" to "42")) {
            panel.tap(tab)
            page.idle()
            assertTrue(tab, panel.texts().contains(shown))
        }
    }
}
