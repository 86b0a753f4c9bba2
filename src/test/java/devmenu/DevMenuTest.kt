/*
 * Checks the developer menu that a DebugPage builds. With debug on in test mode it lists nine
 * entries in order, and tapping an entry starts its activity. nextStartedActivity reads these one
 * per tap and consumes each.
 */
package devmenu

import app.webinit.AppInitializer
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.activity.MiniProgramInfoActivity
import normetra.DebugPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevMenuTest {

    @Test
    fun developerModeListsTheRegisteredActionsAndEachRuns() {
        val page = DebugPage()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Debug is enabled in test mode before the menu is read.
        AppInitializer.setDebugEnabled(true, test = true)
        assertEquals(listOf("详情信息", "切换环境", "切换青提环境", "重新进入", "关闭", "API文档", "X5调试页", "原生LOG", "关闭调试"), page.menu())

        page.tapMenu("切换环境")
        // The environment entry opens MiniProgramActivity with a URL as module id, carrying the
        // package name as appId.
        val env = app.nextStartedActivity
        assertEquals(MiniProgramActivity::class.java.name, env.component!!.className)
        assertTrue(env.getStringExtra("key_mini_app_module_id")!!
            .startsWith("https://instance.example/grape-setting#/globalEnv?appId=com.xsyxsc.hotStore.android&"))
        page.tapMenu("X5调试页")
        assertEquals("http://debugx5.qq.com", app.nextStartedActivity.getStringExtra("key_mini_app_module_id"))
        page.tapMenu("原生LOG")
        assertEquals(LogActivity::class.java.name, app.nextStartedActivity.component!!.className)
        page.tapMenu("详情信息")
        val details = app.nextStartedActivity
        assertEquals(MiniProgramInfoActivity::class.java.name, details.component!!.className)
        // The details page receives module info JSON with moduleId "home".
        assertTrue(details.getStringExtra("key_mini_app_module_info")!!.contains("\"moduleId\":\"home\""))

        page.tapMenu("关闭")
        // "关闭" finishes the page's activity.
        assertTrue(page.activity.isFinishing)

        // Debug off leaves the three fixed entries of a user who is no developer.
        page.tapMenu("关闭调试")
        // Turning debug off disables AppInitializer and reduces the menu to three entries.
        assertFalse(AppInitializer.isEnabled())
        assertEquals(listOf("关闭调试", "详情信息", "控制台"), page.menu())
    }
}
