/*
 * Starts push through the page's initPush and follows the client id from the push SDK to the page,
 * to shared preferences under the flutter key, and to the device's record on the push server. The
 * record is read by polling, because the server writes it apart from the test thread.
 */
package app.bridge.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push SDK's start from a page's call: its own JVM, so the SDK starts here for the first time. */
@RunWith(RobolectricTestRunner::class)
class XSPushApiInitTest {

    private val push = PushPage()
    private val app = push.app

    @Test
    fun initRegistersTheDeviceAndTheClientIdReachesPageAndServer() {
        assertEquals("success", push.initPush()["flag"].asString)
        // The first record carries the app id given to initPush, and its appVersion is expected to
        // be 1.0.0.
        assertEquals("1.0.0", push.device { it["appId"].asString == "app-1" }["appVersion"].asString)
        // Runs the service starts the SDK has queued; the page's client id event is awaited only
        // after them.
        push.runService()
        val clientId = push.event("onReceiveClientId")["clientId"].asString
        assertEquals(32, clientId.length)
        assertEquals(clientId, app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.key_push_client_id", null))
        push.device { it["clientId"].asString == clientId }
    }

    @Test
    fun badParametersFail() {
        assertEquals("调用失败，appId 为空", push.page.request("XSPushApi.initPush", """{"env":"test"}""")["msg"].asString)
        assertEquals("调用失败，env 传值范围不正确，请传 release、pre、test、uat 中的一个",
            push.page.request("XSPushApi.initPush", """{"appId":"app-1","env":"prod"}""")["msg"].asString)
        assertEquals("调用失败，bizType 为空", push.page.request("XSPushApi.bindUser", """{"userId":"u1","token":"tk"}""")["msg"].asString)
    }
}
