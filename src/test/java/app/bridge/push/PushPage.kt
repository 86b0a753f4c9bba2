package app.bridge.push

import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import app.jsbridge.PluginPage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.igexin.sdk.PushManager
import id.PushIntentService
import java.io.File
import java.io.Serializable
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * A page calling the push plug-in, with the Getui stand-in handing the client id and messages to
 * the app's receiving service, and the stub push server (through grape_setting.push_server_url).
 */
class PushPage {
    companion object {
        val folder: File = Files.createTempDirectory("stub-push").toFile()
        val server: StubServer = StubServer(folder).start()
    }

    val app = RuntimeEnvironment.getApplication()

    val page = PluginPage().also {
        // The device's id, where PushConfig reads it (a device finds it there through Settings.Secure).
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        app.getSharedPreferences("xs_shared_preference", 0).edit()
            .putString("grape_setting.push_server_url", server.baseUrl).commit()
    }

    /** Runs the receiving service for each start the push SDK asked for, as the system would. */
    fun runService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(PushIntentService::class.java, intent).create().startCommand(0, 1)
        }
    }

    fun handOver(kind: String, value: Serializable) {
        assertTrue(PushManager.getInstance().handOver(app, kind, value))
        runService()
    }

    /** The device's record on the push server, once [ready] holds. */
    fun device(ready: (JsonObject) -> Boolean): JsonObject {
        val file = File(folder, "push/device-1.json")
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            if (file.isFile) JsonParser.parseString(file.readText()).asJsonObject.takeIf(ready)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("push server: ${if (file.isFile) file.readText() else "no device"}")
    }

    /** The data of the event [name] that the page received last. */
    fun event(name: String): JsonObject =
        (page.answer("XSPushApi.$name", 10_000) ?: throw AssertionError("no $name"))["data"].asJsonObject

    /** How many times the page received the event [name] within [ms]. */
    fun count(name: String, ms: Long = 2_000): Int {
        val view = page.webView.view as WebView
        val looper = shadowOf(Looper.getMainLooper())
        var count = 0
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            if (shadowOf(view).lastEvaluatedJavascript?.startsWith("XSPushApi.$name(") == true) {
                count++
                view.evaluateJavascript("", null)
            }
        }
        return count
    }

    fun initPush(): JsonObject {
        assertEquals("success", page.request("XSPushApi.registerPushListener")["flag"].asString)
        return page.request("XSPushApi.initPush", """{"appId":"app-1","env":"test"}""")
    }
}
