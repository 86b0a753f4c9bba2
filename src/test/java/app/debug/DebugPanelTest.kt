/*
 * Builds a DebugPanel from an entity holding one log, one network request and two storage entries
 * of different kinds, then taps its controls by label. Each tab puts a view holding a RecyclerView
 * into the content frame, and the clear button empties the shown data where that kind allows it.
 * The lambda passed in runs when the panel is closed.
 */
package app.debug

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.debugkit.R
import com.google.android.material.tabs.TabLayout
import com.ixmeto.debug.DebugNetworkDetailActivity
import com.ixmeto.library.XSWebSDKInstaller
import debugmodel.DebugEntity
import normetra.all
import normetra.rows
import normetra.tap
import normetra.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugPanelTest {

    @Test
    fun tabsShowClearAndOpenARequest() {
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val entity = DebugEntity("https://page.example/").apply {
            addLog(DebugEntity.LogEntry("error", "boom", "t"))
            addNetwork(DebugEntity.NetworkInfo("x1", "https://api.example/a", "GET", "4", "200", "", "", "", "5ms", "", ""))
            addStorage(DebugEntity.StorageEntity("cookie", "sid", "42"))
            addStorage(DebugEntity.StorageEntity("localStorage", "theme", "dark"))
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = false
        val panel = DebugPanel(activity, entity) { closed = true }
        activity.setContentView(panel)
        shadowOf(Looper.getMainLooper()).idle()
        // Taps a tab, lets the main looper run, and returns the first RecyclerView inside the
        // content frame's child, which is that tab's list.
        fun show(tab: String): RecyclerView {
            panel.tap(tab)
            shadowOf(Looper.getMainLooper()).idle()
            return (panel.findViewById<FrameLayout>(R.id.fl_debug_content).getChildAt(0) as ViewGroup).all().filterIsInstance<RecyclerView>().first()
        }

        show("日志")
        assertTrue(panel.texts().contains("boom"))
        panel.tap("清除")
        // Clearing logs empties both the shown list and the entity's own log list.
        assertEquals(0, show("日志").adapter!!.itemCount)
        assertTrue(entity.logs.isEmpty())

        // The first network row is the header: it opens nothing; a request opens its detail.
        val requests = show("网络").rows()
        requests[0].performClick()
        // The header row starts no activity.
        assertNull(app.nextStartedActivity)
        requests[1].performClick()
        val detail = app.nextStartedActivity
        assertEquals(DebugNetworkDetailActivity::class.java.name, detail.component!!.className)
        // The detail activity receives the request as the key_network_info string, which contains
        // its URL.
        assertTrue(detail.getStringExtra("key_network_info")!!.contains("https://api.example/a"))
        panel.tap("清除")
        // After clearing, only the header row, whose first text is Name, is left.
        assertEquals(listOf("Name"), show("网络").rows().map { it.texts()[0] })

        val storage = show("存储")
        assertTrue(storage.rows().flatMap { it.texts() }.contains("42"))
        (storage.parent as ViewGroup).all().filterIsInstance<TabLayout>().single().getTabAt(1)!!.select()
        // Selecting the second storage tab shows the other kind, localStorage, under a Key and
        // Value header; the first tab showed the cookie value 42.
        assertEquals(listOf("Key", "Value", "theme", "dark"), storage.rows().flatMap { it.texts() })
        panel.tap("清除")
        // This storage kind cannot be cleared, and the panel says so in a toast.
        assertEquals("无法清除数据", ShadowToast.getTextOfLatestToast())
        panel.tap("关闭")
        // Tapping close runs the callback given to the panel.
        assertTrue(closed)
    }
}
