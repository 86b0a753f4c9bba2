/*
 * Robolectric tests for the XSMiniProgramApi bridge calls. They check the intents that open
 * MiniProgramActivity, back navigation over stacked pages, blocking back, module info and the
 * debug flag. They also cover update checks against published offline modules, and the exit and
 * reboot calls that end the process. The helper started() takes the next launch off the shadow
 * activity's queue, so each read consumes one launch.
 */
package jsbridge

import android.content.Intent
import app.jsbridge.PluginPage
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModuleTest
import mode.OfflineMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MiniProgramApiTest {

    /**
     * The application is used at the end to read the launch that follows a reboot.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStartedActivity removes the intent it returns, so null means nothing was started since
     * the last read.
     */
    private fun started(page: PluginPage): Intent? = shadowOf(page.activity).nextStartedActivity

    @Test
    fun navigateRedirectAndSwitchOpenMiniProgramPages() {
        val page = PluginPage()
        page.request("XSMiniProgramApi.navigateToMiniProgram",
            """{"moduleId":"shop","path":"#/list","env":"test","mode":"ONLINE","offlineLoadType":"local","showToolBar":true}""")
        started(page)!!.let {
            assertEquals(MiniProgramActivity::class.java.name, it.component!!.className)
            // The module id and path arrive as separate extras; joined they read "shop" +
            // "#/list".
            assertEquals("shop#/list", it.getStringExtra("key_mini_app_module_id") + it.getStringExtra("key_mini_app_path"))
            assertEquals("test", it.getStringExtra("key_mini_app_env"))
            assertEquals(OfflineMode.ONLINE, it.getSerializableExtra("key_mini_app_offline_mode"))
            // The offlineLoadType "local" arrives as LoadMode.LOCAL_FIRST.
            assertEquals(LoadMode.LOCAL_FIRST, it.getSerializableExtra("key_mini_app_offline_load_type"))
            assertTrue(it.getBooleanExtra("key_mini_app_show_tool_bar", false))
        }
        // An unknown mode runs AUTO; without a moduleId nothing opens.
        page.request("XSMiniProgramApi.navigateToMiniProgram", """{"moduleId":"shop","mode":"x"}""")
        assertEquals(OfflineMode.AUTO, started(page)!!.getSerializableExtra("key_mini_app_offline_mode"))
        page.request("XSMiniProgramApi.navigateToMiniProgram", "{}")
        // "{}" has no moduleId, so no activity starts and the failure shows as a toast instead.
        assertNull(started(page))
        assertEquals("跳转失败，moduleId 为空", ShadowToast.getTextOfLatestToast())

        page.request("XSMiniProgramApi.switchMiniProgramEnv", """{"moduleId":"shop","env":"dev","mode":"ONLINE"}""")
        // The switch sets this result code on the calling activity, finishes it and starts a new
        // page.
        assertEquals(-999888, shadowOf(page.activity).resultCode)
        assertTrue(page.activity.isFinishing)
        started(page)!!.let {
            assertEquals("dev", it.getStringExtra("key_mini_app_env"))
            // The relaunch carries OfflineMode.OFFLINE even though the request asked for ONLINE.
            assertEquals(OfflineMode.OFFLINE, it.getSerializableExtra("key_mini_app_offline_mode"))
        }
        page.request("XSMiniProgramApi.redirectToMiniProgram", """{"moduleId":"cart"}""")
        // A redirect with only a moduleId still starts a page for that module.
        assertEquals("cart", started(page)!!.getStringExtra("key_mini_app_module_id"))
    }

    @Test
    fun navigateBackClosesThePagesAboveAndExitClosesItself() {
        val home = PluginPage(module = "home").loaded()
        home.request("XSMiniProgramApi.navigateToMiniProgram", """{"moduleId":"shop","mode":"ONLINE"}""")
        // Building the activity from home's launch intent puts the shop page above home.
        val shop = Robolectric.buildActivity(MiniProgramActivity::class.java, started(home)).setup().get()
        home.request("XSMiniProgramApi.navigateBackToMiniProgram", """{"moduleId":"cart"}""")
        // "cart" matches no open page, so nothing is closed.
        assertFalse(shop.isFinishing)
        home.request("XSMiniProgramApi.navigateBackToMiniProgram", """{"moduleId":"home"}""")
        // Going back to home closes the shop page above it but leaves home open.
        assertTrue(shop.isFinishing)
        assertFalse(home.activity.isFinishing)
        // exitMiniProgram finishes the calling page itself.
        home.request("XSMiniProgramApi.exitMiniProgram")
        assertTrue(home.activity.isFinishing)
    }

    @Test
    fun backCanBeBlockedUntilTheMiniProgramReboots() {
        val page = PluginPage(module = "home").loaded()
        page.request("XSMiniProgramApi.navigateBackEnable", """{"enable":false}""")
        // With back disabled, pressing back leaves the page open.
        page.activity.onBackPressed()
        assertFalse(page.activity.isFinishing)
        // Rebooting rebuilds the container with a new, active page controller.
        page.request("XSMiniProgramApi.rebootMiniProgram")
        // Runs the main-looper tasks due within 300 ms, so the delayed rebuild happens before back
        // is pressed again.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        page.activity.onBackPressed()
        // The block does not survive the reboot: back now finishes the page.
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun moduleInfoOnlyOnAMiniProgramPage() {
        val info = PluginPage(module = "home").loaded().request("XSMiniProgramApi.getModuleInfo")["data"].asJsonObject
        assertEquals("home", info["moduleId"].asString)
        // A page opened without a module has no offline-package info, so the call fails with a
        // message.
        assertEquals("当前离线包 info 为 null", PluginPage().request("XSMiniProgramApi.getModuleInfo")["msg"].asString)
    }

    @Test
    fun debugIsSwitchedOnAndOff() {
        val page = PluginPage()
        page.request("XSMiniProgramApi.enableDebug", """{"enable":true}""")
        assertTrue(page.request("XSMiniProgramApi.isDebug")["data"].asJsonObject["isDebug"].asBoolean)
        // enableDebug with no arguments turns debug off, so a missing "enable" counts as false.
        page.request("XSMiniProgramApi.enableDebug")
        assertFalse(page.request("XSMiniProgramApi.isDebug")["data"].asJsonObject["isDebug"].asBoolean)
    }

    @Test
    fun checkUpdateReportsNewerVersionsAndServerErrors() {
        OfflineModuleTest.publish("shop", "1.0.0")
        val page = PluginPage(module = "shop").loaded()
        // The published version matches the loaded one, so the check reports no update through
        // "msg".
        assertEquals("已是最新版本", page.request("XSMiniProgramApi.checkUpdate", "{}", 30_000)["msg"].asString)
        OfflineModuleTest.publish("shop", "1.1.0")
        val update = page.request("XSMiniProgramApi.checkUpdate", "{}", 30_000)["data"].asJsonObject
        assertEquals("1.1.0", update["version"].asString)
        // The update data names the version but leaves out the resource map.
        assertFalse(update.has("resourceMap"))
        // A module the server does not know: the check fails.
        assertEquals(-1, PluginPage(module = "ghost").request("XSMiniProgramApi.checkUpdate", "{}", 30_000)["code"].asInt)
    }

    @Test
    fun exitAndRebootAnswerThenEndTheProcess() {
        val page = PluginPage()
        val exits = mutableListOf<Int>()
        // Permits every permission check, but records each System.exit status and throws, so
        // exiting does not stop the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit") }
        })
        try {
            // Each call uses the next callback id, so exitApp answers on cb1 and rebootApp on cb2.
            for ((i, method) in listOf("exitApp", "rebootApp").withIndex()) {
                // The exit ends the main-thread task that the call posted.
                runCatching { page.call("XSMiniProgramApi.$method") }
                // The answer reaches the page before the process exit ends the posted task.
                assertEquals(0, page.answer("cb${i + 1}")!!["code"].asInt)
            }
        } finally {
            // Removing the manager in finally keeps the recording exit hook away from later tests,
            // even if an assert fails.
            System.setSecurityManager(null)
        }
        // Both calls exit with status 0.
        assertEquals(listOf(0, 0), exits)
        assertTrue(page.activity.isFinishing)
        // The reboot starts an activity from the app's own package on the application.
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    }
}
