/*
 * Calls XSDeviceApi methods through a PluginPage's request and checks their effects on Robolectric
 * shadows: the vibrator's duration, the window's brightness and flags, the clipboard, started
 * activities, toasts and the cache folder. ok asserts a success flag; the failure cases compare
 * the msg text the bridge answers with.
 */
package app.resids

import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import app.jsbridge.PluginPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {

    private val page = PluginPage()
    private val app = page.activity.application

    /**
     * Waits up to 5 s for the answer and requires its flag to be "success".
     */
    private fun ok(method: String, params: String = "{}") =
        assertEquals("success", page.request(method, params, 5_000)["flag"].asString)

    @Test
    fun vibrateAndItsLimits() {
        ok("XSDeviceApi.vibrate", """{"time":200}""")
        // The shadow vibrator keeps the duration of the last vibrate call.
        assertEquals(200L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        // 2000 ms is over the 1000 ms limit, so the call answers with a message instead of
        // vibrating.
        assertEquals("time 参数不能大于 1000", page.request("XSDeviceApi.vibrate", """{"time":2000}""")["msg"].asString)
    }

    @Test
    fun brightnessAndKeepScreenOn() {
        ok("XSDeviceApi.setScreenBrightness", """{"value":0.6}""")
        // The value is applied to the activity window's attributes, compared within 0.001.
        assertEquals(0.6f, page.activity.window.attributes.screenBrightness, 0.001f)
        val value = page.request("XSDeviceApi.getScreenBrightness")["data"].asJsonObject["value"].asFloat
        // Read back through the bridge, compared within 0.01.
        assertEquals(0.6f, value, 0.01f)
        // 2 is above the allowed maximum of 1.
        assertEquals("value 参数不能大于 1", page.request("XSDeviceApi.setScreenBrightness", """{"value":2}""")["msg"].asString)
        ok("XSDeviceApi.setKeepScreenOn", """{"keepScreenOn":true}""")
        // Keeping the screen on is checked as the flag bit on the window's attributes.
        assertTrue(page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun clipboardWriteThenRead() {
        ok("XSDeviceApi.writeClipBoard", """{"content":"XS-2024"}""")
        assertEquals("XS-2024", page.request("XSDeviceApi.readClipBoard")["data"].asJsonObject["content"].asString)
        // An empty params object gives the empty-content failure message.
        assertEquals("调用失败，content 为空", page.request("XSDeviceApi.writeClipBoard", "{}")["msg"].asString)
    }

    @Test
    fun systemPagesOpen() {
        // A lambda, so each call takes the next started activity in start order.
        val started = { shadowOf(page.activity).nextStartedActivity }
        ok("XSDeviceApi.makePhoneCall", """{"phone":"10086"}""")
        assertEquals("tel:10086", started().dataString)
        ok("XSDeviceApi.openBrowser", """{"url":"https://example.com/"}""")
        assertEquals("https://example.com/", started().dataString)
        ok("XSDeviceApi.openApp", """{"scheme":"shop://home"}""")
        assertEquals("shop://home", started().dataString)
        ok("XSDeviceApi.openSetting")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        ok("XSDeviceApi.openSystemSetting")
        // The system settings page is expected as an explicit component, not an action.
        assertEquals("com.android.settings.Settings", started().component!!.className)
        ok("XSDeviceApi.openMapApp", """{"longitude":"113.2","latitude":"23.1"}""")
        // With no map app resolvable, a toast is shown instead of starting an activity.
        assertEquals("未安装地图应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cacheSizeAndClean() {
        // At least 4096 bytes are expected; other files in the cache folder may add to the size.
        File(app.cacheDir, "page.bin").writeBytes(ByteArray(4096))
        assertTrue(page.request("XSDeviceApi.getCacheSize")["data"].asJsonObject["size"].asLong >= 4096)
        ok("XSDeviceApi.cleanCache")
        // After cleaning, the size must be exactly 0.
        assertEquals(0L, page.request("XSDeviceApi.getCacheSize")["data"].asJsonObject["size"].asLong)
    }

    @Test
    fun rootCheckAnswers() {
        // Only the answer's type is checked, since the result depends on the machine running the
        // test.
        assertTrue(page.request("XSDeviceApi.checkRoot")["data"].asJsonObject["isRooted"].isJsonPrimitive)
    }
}
