/*
 * The test writes two lines through Logger2, opens LogActivity through its open helper and checks
 * the list. Each line is shown after a prefix ending in a colon, and typing in the filter narrows
 * the rows regardless of case. A tap copies the message alone, and the system log switch empties
 * the list while logging its own failure.
 */
package com.ixmeto.library.activity

import android.content.ClipboardManager
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.common.Logger2
import com.ixmeto.library.XSWebSDKInstaller
import normetra.all
import normetra.rows
import normetra.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {

    @Test
    fun logScreenShowsFiltersAndCopiesTheAppLog() {
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        val app = RuntimeEnvironment.getApplication()
        Logger2.info("first line")
        Logger2.warn("second line")
        LogActivity.open(app)
        val screen = Robolectric.buildActivity(LogActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val views = screen.window.decorView.all()
        val list = views.filterIsInstance<RecyclerView>().single()
        // Each row's text ends with a colon and the message, after a prefix.
        assertTrue(list.rows().flatMap { it.texts() }.any { it.endsWith(":first line") })

        // "SECOND" in capitals still matches "second line", so the filter ignores case.
        views.filterIsInstance<EditText>().single().setText("SECOND")
        val rows = list.rows()
        // Only the warn line is left after filtering.
        assertEquals(1, rows.size)
        rows[0].performClick()
        // The copy holds the message only, without the prefix.
        assertEquals("second line", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The system log switch: no logcat runs here, so the list is empty and the failure is logged.
        views.filterIsInstance<SwitchCompat>().single().isChecked = true
        // The switch replaces the app log with the system log, which has no lines here.
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(Logger2.getLogs("System Log Error").isNotEmpty())
    }
}
