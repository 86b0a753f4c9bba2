/*
 * Checks that ActivityTracker reports per-activity events and, separately, the app going to the
 * foreground and background. With two activities, foreground comes once, when the first is
 * created, and background once, when the last one stops. After unregister, no further events reach
 * the listener.
 */
package app.common

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {

    private val events = ArrayList<String>()
    private val listener = object : ActivityTracker.ActivityListener {
        override fun onActivityCreated(activity: Activity) { events += "created" }
        override fun onAppForeground(activity: Activity) { events += "foreground" }
        override fun onActivityResumed(activity: Activity) { events += "resumed" }
        override fun onActivityPaused(activity: Activity) { events += "paused" }
        override fun onAppBackground(activity: Activity) { events += "background" }
        override fun onActivityDestroyed(activity: Activity) { events += "destroyed" }
    }

    @Test
    fun reportsTheAppGoingToForegroundAndBackgroundOnce() {
        val app = RuntimeEnvironment.getApplication()
        ActivityTracker.getInstance().register(app, listener)
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        second.pause().stop().destroy()
        // The second creation brings no foreground event, and stopping the first brings no
        // background, because the second is still started; background comes when the second stops,
        // before its destroy.
        assertEquals(listOf("created", "foreground", "resumed", "created", "resumed", "paused", "paused", "background", "destroyed"), events)

        ActivityTracker.getInstance().unregister(app, listener)
        first.destroy()
        // Destroying the first activity after unregister adds nothing, so the list stays at 9
        // events.
        assertEquals(9, events.size)
    }
}
