package normetra

import android.os.Looper
import android.webkit.WebView
import app.webinit.AppInitializer
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.MiniProgramActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugJsBridgeTest {

    @Test
    fun pageCallsReachXSDebugApi() {
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        AppInitializer.init()
        val app = RuntimeEnvironment.getApplication()
        MiniProgramActivity.navigate(app, "home")
        val controller = Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(controller.get().getWebView().view as WebView)
        val bridge = shadow.getJavascriptInterface("_dsbridge")
        val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java)

        call.invoke(bridge, "XSDebugApi.updateTrackingEventId", "{\"data\":\"{}\",\"_dscbstub\":\"cb1\"}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("cb1(\"{\\\"flag\\\":\\\"fail\\\",\\\"code\\\":-1,\\\"msg\\\":\\\"调用失败，eventId为空\\\"}\")", shadow.lastEvaluatedJavascript)
        call.invoke(bridge, "XSDebugApi.updateTrackingEventId", "{\"data\":\"{\\\"eventId\\\":\\\"e1\\\"}\",\"_dscbstub\":\"cb2\"}")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.lastEvaluatedJavascript, shadow.lastEvaluatedJavascript.contains("success"))
    }
}
