/*
 * Runs upgrade checks from a page against a stub server that serves a temp folder. publish points
 * the update server URL at it and writes a 30,000-byte apk, and each test writes a release.json
 * with a version code, a version name, a change log, a force flag and an apk name. The server
 * answers apart from the test thread, so each check polls, idling the main looper, until a dialog,
 * an install intent or a toast appears or the time runs out.
 */
package app.dialog

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.jsbridge.PluginPage
import library.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File
import java.nio.file.Files

/** XSBaseApi.upgrade from a page, against the release that the stubs server publishes. */
@RunWith(RobolectricTestRunner::class)
class UpgradeManagerTest {

    private val page = PluginPage()
    private val folder = Files.createTempDirectory("release").toFile()
    private val server = StubServer(folder).start()

    @Before
    fun publish() {
        // The page points the SDK at its update server, as pages do through XSSpApi.
        page.request("XSSpApi.setValue", """{"domain":"grape_setting","key":"qt_server_url","value":"${server.baseUrl}"}""")
        // The bytes run 0, 1, 2 and wrap every 256, so the downloaded length can be compared
        // exactly.
        File(folder, "app-1.1.0.apk").writeBytes(ByteArray(30_000) { it.toByte() })
        // The flag outlives the previous test's window, which closes without a dismiss.
        UpgradeManager.dialogShowing = false
    }

    @After
    fun stop() = server.stop()

    private fun release(shortVersion: String, version: String, force: Boolean = false, apk: String = "app-1.1.0.apk") =
        File(folder, "release.json").writeText(
            """{"appId":"${page.activity.packageName}","shortVersion":"$shortVersion","version":"$version",""" +
                """"changeLog":"修复问题","forceUpdate":$force,"apk":"$apk"}"""
        )

    private fun upgrade(initiative: Boolean = true, checkMode: String = "GRAPE") =
        assertEquals("success", page.request("XSBaseApi.upgrade", """{"checkMode":"$checkMode","initiative":$initiative}""")["flag"].asString)

    /**
     * Polls every 20 ms, idling the main looper before each try, until get gives non-null or
     * waitMs has passed; the body runs at least once, so a wait of 0 checks only the present
     * state.
     */
    private fun <T> await(waitMs: Long = 10_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + waitMs
        do {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return null
    }

    /**
     * The latest dialog counts only while it is showing, so a dismissed dialog reads as null.
     */
    private fun dialog(waitMs: Long = 10_000): Dialog? = await(waitMs) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    private fun toast(text: String) = assertEquals(text, await { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } })

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun newerVersionDownloadsAndStartsTheInstaller() {
        release("2", "1.1.0")
        upgrade()
        val dialog = dialog()!!
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.dialog_version_content).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_version_cancel).visibility)
        dialog.click(R.id.dialog_version_confirm)
        // Confirm downloads the apk and starts a VIEW intent for it; any other started activity is
        // taken off the queue and ignored.
        val install = await { shadowOf(page.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }!!
        assertEquals("application/vnd.android.package-archive", install.type)
        // The apk is saved as new.apk in external files and offered through the app's FileProvider
        // under the upgrade path.
        assertEquals("content://${page.activity.packageName}.fileprovider/upgrade/new.apk", install.dataString)
        assertEquals(30_000L, File(page.activity.getExternalFilesDir(""), "new.apk").length())
        // When the install starts, progress reads 100 and confirm is enabled again.
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.dialog_version_progress).progress)
        assertTrue(dialog.findViewById<View>(R.id.dialog_version_confirm).isEnabled)
    }

    @Test
    fun cancelledVersionIsSkippedUntilForced() {
        release("2", "1.1.0")
        upgrade()
        dialog()!!.click(R.id.dialog_version_cancel)
        // Cancel dismisses the dialog at once.
        assertNull(dialog(0))
        // The app's own quiet check skips the version the user declined...
        upgrade(initiative = false)
        // No dialog within 1.5 seconds counts as no prompt.
        assertNull(dialog(1_500))
        // ...unless the update is forced, which also hides cancel.
        release("2", "1.1.0", force = true)
        upgrade(initiative = false)
        assertEquals(View.GONE, dialog()!!.findViewById<View>(R.id.dialog_version_cancel).visibility)
    }

    @Test
    fun sameCodeComparesTheVersionNames() {
        release("1", "1.0.1")
        upgrade()
        // Both releases have code 1, so the version name decides: 1.0.1 prompts and is cancelled
        // here.
        dialog()!!.click(R.id.dialog_version_cancel)
        release("1", "1.0.0")
        upgrade()
        // Even on the user's own check, 1.0.0 is not newer, so only the up-to-date toast appears.
        toast("当前已是最新版本")
    }

    @Test
    fun melonsSourceHasNoAddress() {
        val call = page.call("XSBaseApi.upgrade", """{"checkMode":"MELONS"}""")
        // The MELONS mode gives no answer within a second and shows no dialog.
        assertNull(page.answer(call, 1_000))
        assertNull(dialog(0))
    }

    @Test
    fun serverErrorAndFailedDownload() {
        // The server serves nothing under gone/, so the check fails with the Not Found toast.
        page.request("XSSpApi.setValue", """{"domain":"grape_setting","key":"qt_server_url","value":"${server.baseUrl}gone/"}""")
        upgrade()
        toast("Not Found")
        page.request("XSSpApi.setValue", """{"domain":"grape_setting","key":"qt_server_url","value":"${server.baseUrl}"}""")
        // A release naming an apk that is not in the folder passes the check but fails once
        // confirm is tapped, with the toast below.
        release("2", "1.1.0", apk = "missing.apk")
        upgrade()
        dialog()!!.click(R.id.dialog_version_confirm)
        toast("下载地址与分发地址均为空，请重试")
        release("2", "1.1.0")
        upgrade()
        val dialog = dialog()!!
        // Stopping the server makes the download fail; cancel is disabled while the download runs
        // and enabled again after the failure.
        server.stop()
        dialog.click(R.id.dialog_version_confirm)
        assertFalse(dialog.findViewById<View>(R.id.dialog_version_cancel).isEnabled)
        toast("下载失败，请重试")
        assertTrue(dialog.findViewById<View>(R.id.dialog_version_cancel).isEnabled)
    }
}
