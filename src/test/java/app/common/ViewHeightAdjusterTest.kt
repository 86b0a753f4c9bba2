/*
 * Checks that ViewHeightAdjuster, on a global layout, sets the view's layout height to the bottom
 * of the window's visible frame.
 */
package app.common

import android.app.Activity
import android.graphics.Rect
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ViewHeightAdjusterTest {

    @Test
    fun viewHeightFollowsTheVisibleBottomOfTheWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        ViewHeightAdjuster.attach(root)
        // The layout is dispatched by hand and the main looper idled, so the adjuster's listener
        // and any work it queued have run before the check.
        root.viewTreeObserver.dispatchOnGlobalLayout()
        ShadowLooper.idleMainLooper()

        val frame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        // A bottom above 0 shows the frame is not empty, so the equality below compares a real
        // height.
        assertTrue(frame.bottom > 0)
        assertEquals(frame.bottom, root.layoutParams.height)
    }
}
