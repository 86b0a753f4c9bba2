/*
 * Checks TopTipsPopup on a bare activity: showing puts its title and description in a PopupWindow
 * and dims the content view through its overlay, dismissing undoes both, and an empty description
 * shows nothing at all.
 */
package app.ui

import android.app.Activity
import android.view.View
import android.view.ViewOverlay
import android.widget.TextView
import app.webinit.R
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

@RunWith(RobolectricTestRunner::class)
class TopTipsPopupTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<View>(android.R.id.content)

    /**
     * ViewOverlay.isEmpty is hidden, so it is called by reflection; a non-empty overlay on the
     * content view counts as dimmed.
     */
    private fun dimmed(): Boolean =
        !(ViewOverlay::class.java.getDeclaredMethod("isEmpty").apply { isAccessible = true }.invoke(content.overlay) as Boolean)

    /**
     * Null when no popup window has been shown in this test's application.
     */
    private fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun showsTheTipOverADimmedPageUntilDismissed() {
        val tips = TopTipsPopup(activity, "定位权限", "用于查找附近门店")
        tips.show()
        val popup = latestPopup()!!
        assertTrue(popup.isShowing)
        assertEquals("定位权限", popup.contentView.findViewById<TextView>(R.id.top_tips_title).text)
        assertEquals("用于查找附近门店", popup.contentView.findViewById<TextView>(R.id.top_tips_desc).text)
        assertTrue(dimmed())

        tips.dismiss()
        assertFalse(popup.isShowing)
        assertFalse(dimmed())
    }

    @Test
    fun noTipWithoutText() {
        // An empty description shows no popup and leaves the page undimmed.
        TopTipsPopup(activity, "定位权限", "").show()
        assertNull(latestPopup())
        assertFalse(dimmed())
    }
}
