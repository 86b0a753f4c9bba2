/*
 * Follows the floating debug button that a DebugWebView's console adds to the activity's window.
 * AppInitializer's debug switch shows or hides it, and a drag moves it and stores its x in
 * AppConfig.buttonX. A click opens a dialog panel for the module reported idle, and opening it
 * evaluates JavaScript in the web view.
 */
package debugtool

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerImpl
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import app.webinit.AppInitializer
import appconfig.AppConfig
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.container.DebugWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingDebugPanelTest {

    @Test
    fun debugSwitchShowsAndHidesTheButtonAndATapOpensThePanel() {
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppInitializer.setDebugEnabled(true)
        val webView = DebugWebView(activity, null)
        webView.initConsole()
        webView.console!!.onModuleIdle("home")
        // single() requires exactly one AppCompatButton among the views added through the window
        // manager.
        val button = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager as WindowManagerImpl)
            .views.filterIsInstance<AppCompatButton>().single()
        assertEquals(View.VISIBLE, button.visibility)

        AppInitializer.setDebugEnabled(false)
        // The switch takes effect through main-looper work, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, button.visibility)
        AppInitializer.setDebugEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, button.visibility)

        // A drag moves the button and opens nothing: the button follows the finger, so the finger
        // ends on the point of the button it went down on.
        val shown = ShadowDialog.getLatestDialog()
        // rawX moves the drag along the screen, while x is the finger's position inside the
        // button; y stays fixed.
        fun touch(action: Int, rawX: Float, x: Float) =
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, 500f, 0).apply { setLocation(x, 20f) })
        touch(MotionEvent.ACTION_DOWN, 100f, 20f)
        touch(MotionEvent.ACTION_MOVE, 300f, 220f)
        touch(MotionEvent.ACTION_UP, 300f, 20f)
        // The finger went down 20 px into the button and moved to raw 300, so the button's x is
        // 300 − 20 = 280.
        assertEquals(280, AppConfig.buttonX)
        // The drag opened no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog())

        button.performClick()
        // The panel is the parent of the function list in the latest dialog.
        val panel = ShadowDialog.getLatestDialog().findViewById<View>(app.webinit.R.id.rv_fun_list).parent as View
        assertEquals("模块ID：home", panel.findViewById<TextView>(app.webinit.R.id.tv_module_id).text)
        // The list shows three functions, and opening the panel evaluated getStorageData(); in the
        // web view.
        assertEquals(3, panel.findViewById<RecyclerView>(app.webinit.R.id.rv_fun_list).adapter!!.itemCount)
        assertEquals("getStorageData();", shadowOf(webView.view as android.webkit.WebView).lastEvaluatedJavascript)
    }
}
