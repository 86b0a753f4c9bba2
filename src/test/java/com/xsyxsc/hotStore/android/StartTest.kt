/*
 * Exercises the app's start on the main thread under Robolectric's instrumentation looper mode.
 * install attaches the SDK installer provider with the Application, launch builds MainActivity,
 * and onMain carries each main-thread step's result or throwable back to the test thread. Tests go
 * from the consent dialog through initialization to the home MiniProgramActivity. They also cover
 * the background event on the home page's web view, the developer switch, Logger2, and tracking
 * upload to a local StubServer. Tests that should skip the consent dialog set PrivacyAgreement
 * before launching.
 */
package com.xsyxsc.hotStore.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.Logger2
import app.common.PreferenceStore
import app.webinit.AppInitializer
import appconfig.AppConfig
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.activity.WebViewActivity
import crash.PrivacyAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.security.Permission
import stubs.StubServer
import tracking.TrackingLog

/**
 * Runs [block] on the app's main thread, then lets it go idle. Once the user agreed, the crash
 * handler keeps that thread in a loop of its own and takes every throwable there, so the
 * block's result or failure comes back to the test's thread.
 */
internal fun <T> onMain(block: () -> T): T {
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    // runCatching catches any throwable inside the block, so it lands here rather than in the main
    // thread's handler.
    var result: Result<T>? = null
    instrumentation.runOnMainSync { result = runCatching(block) }
    // Waiting for idle lets whatever the block posted run before returning, so the test sees its
    // effects.
    instrumentation.waitForIdleSync()
    // A failure from the block is rethrown on the test thread, where JUnit reports it.
    return result!!.getOrThrow()
}

/**
 * The app's start as the host runs it: the provider that sets up the SDK, then the launcher.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StartTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun install() = onMain {
        // As Android does with the app's own providers, the installer gets the Application itself.
        XSWebSDKInstaller().attachInfo(app, ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
    }

    /**
     * setup() runs create, start and resume, and the built instance is returned.
     */
    private fun launch(): MainActivity = onMain { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * The installer runs before the launcher is built, as in every test here.
     */
    private fun startApp(): MainActivity {
        install()
        return launch()
    }

    /**
     * The cast throws if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A missing id fails at the !! and reaches the test through onMain.
     */
    private fun AlertDialog.click(id: Int) = onMain { findViewById<TextView>(id)!!.performClick() }

    @Test
    fun bootstrapSetsUpTheSdkAndTracksBaseActivities() {
        install()
        // The installer hands AppInitializer the same Application instance.
        assertEquals(app, AppInitializer.application)
        PreferenceStore.put("user", "id", "42")
        assertEquals("42", PreferenceStore.getValue("user", "id"))

        PrivacyAgreement.setAgreed(true)
        val launcher = launch()
        val home = shadowOf(launcher).nextStartedActivity
        // create() alone is enough for the page to appear in AppInitializer.activities.
        val page = onMain { Robolectric.buildActivity(MiniProgramActivity::class.java, home).create().get() }
        assertTrue(AppInitializer.activities.contains(page))
    }

    @Test
    fun consentIsAskedThenTheAppInitsAndOpensHome() {
        // Without a prior agreement, starting the app shows the consent dialog.
        val launcher = startApp()
        // Both agreement links open their page, which the manifest declares. A tap reaches the
        // link's span, then the text view's own click; a tap on the rest of the text opens nothing.
        fun tapLinks(id: Int) {
            val links = onMain { latestDialog().findViewById<TextView>(id)!! }
            val spans = (links.text as Spanned).getSpans(0, links.text.length, ClickableSpan::class.java)
            // Each link text carries exactly two clickable spans.
            assertEquals(2, spans.size)
            for (link in spans) {
                onMain { link.onClick(links); links.performClick() }
                // nextStartedActivity consumes what it returns, so each read sees only activities
                // started since the previous read.
                val page = shadowOf(launcher).nextStartedActivity
                assertEquals(WebViewActivity::class.java.name, app.packageManager.resolveActivity(page, 0)!!.activityInfo.name)
                onMain { links.performClick() }
                // The lone click started nothing new, so the activity above came from the span.
                assertNull(shadowOf(launcher).nextStartedActivity)
            }
        }
        tapLinks(R.id.dialog_agreement_detail)
        // Cancel on the first prompt makes latestDialog the second prompt, whose link text has its
        // own id.
        latestDialog().click(R.id.dialog_agreement_cancel)
        tapLinks(R.id.dialog_agreement_confirm_content)
        // Refusing once leads to the second prompt, whose agree goes on with the start.
        latestDialog().click(R.id.dialog_agreement_confirm_confirm)
        assertTrue(PrivacyAgreement.isAgreed)
        assertTrue(AppInitializer.isInitialized)
        // The uncaught-exception handler that onMain works around must be set by now.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
        val home = shadowOf(launcher).nextStartedActivity
        assertEquals(MiniProgramActivity::class.java.name, app.packageManager.resolveActivity(home, 0)!!.activityInfo.name)
        // Home is opened as MiniProgramActivity with module id "home".
        assertEquals("home", home.getStringExtra("key_mini_app_module_id"))
    }

    @Test
    fun theHomePageHearsTheAppGoToTheBackgroundOnlyWithItsLastActivity() {
        install()
        PrivacyAgreement.setAgreed(true)
        // The controllers are kept, not the activities, so the test can drive their lifecycles.
        val launcher = onMain { Robolectric.buildActivity(MainActivity::class.java).setup() }
        val home = onMain { Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup() }
        // The WebView's shadow records the last evaluated JavaScript.
        val page = shadowOf(home.get().getWebView().view as WebView)
        // Android stops the launcher behind the home page.
        onMain { launcher.pause().stop() }
        // The home page is still started, so stopping only the launcher sends no onAppBackground.
        assertFalse(page.lastEvaluatedJavascript.startsWith("XSLifeApi.onAppBackground("))
        onMain { home.pause().stop() }
        assertTrue(page.lastEvaluatedJavascript.startsWith("XSLifeApi.onAppBackground("))
    }

    @Test
    fun withConsentTheSplashGoesStraightOn() {
        install()
        PrivacyAgreement.setAgreed(true)
        val launcher = launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertNotNull(shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun developerSwitchTakesThePasswordAfterThreeTaps() {
        install()
        PrivacyAgreement.setAgreed(true)
        val launcher = launch()
        // Each debug broadcast appends its "enable" extra. At the end, [true] means the wrong
        // password sent nothing and the right one sent exactly one true.
        val enabled = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                enabled += intent.getBooleanExtra("enable", false)
            }
        }, IntentFilter("com.ixmeto.action.localBoradcast.enableDebug"))
        fun enter(password: String) {
            // Three taps on rlEnv open the password dialog.
            onMain { repeat(3) { launcher.findViewById<android.view.View>(R.id.rlEnv).performClick() } }
            val dialog = latestDialog()
            onMain { dialog.findViewById<EditText>(R.id.dialog_edit)!!.setText(password) }
            dialog.click(R.id.dialog_confirm)
        }
        enter("wrong")
        assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast())
        assertTrue(!AppConfig.isDebugMode)

        // The right password turns debug on and relaunches the app, which ends the process.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            enter("YOUR_DEV_PASSWORD_1")
        } catch (e: SecurityException) {
        } finally {
            // Cleared in finally, so later tests run without it.
            System.setSecurityManager(null)
        }
        assertTrue(AppConfig.isDebugMode)
        assertEquals(listOf(true), enabled)
    }

    @Test
    fun loggerKeepsTheLogAndHandsItToTracking() {
        install()
        Logger2.info("bootstrap line")
        // single() requires exactly one logged entry under "BOOTSTRAP".
        assertEquals("bootstrap line", Logger2.getLogs("BOOTSTRAP").single().log)
        // Lines for the debug API stay out of the in-memory log.
        Logger2.debug("XSDebugApi line")
        assertTrue(Logger2.getLogs("XSDebugApi").isEmpty())
        // A filtered read while another thread logs.
        val writer = Thread { repeat(5_000) { Logger2.info("busy line") } }.apply { start() }
        // Filtered reads loop while the writer adds 5,000 lines; the test passes as long as no
        // read throws.
        while (writer.isAlive) Logger2.getLogs("bootstrap")
    }

    @Test
    fun trackingLogIsUploadedToTheTrackingServerThenDeleted() {
        val folder = Files.createTempDirectory("tracking").toFile()
        // The stub server saves uploads under the folder's "tracking" subfolder.
        val server = StubServer(folder).start()
        install()
        // Set before launch, so the tracking upload targets the stub's path.
        PreferenceStore.put("grape_setting", "tracking_url", server.baseUrl + "api/upload/track")
        PrivacyAgreement.setAgreed(true)
        launch()
        TrackingLog.record("BOOTSTRAP", "tracked line")
        val log = File(app.filesDir, "xs_tracking_log")
        fun waitFor(what: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            // Polls every 50 ms for up to 10 s, then asserts once more, so a timeout fails the
            // test.
            while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(what())
        }
        waitFor { log.walk().any { it.isFile && it.readText().contains("tracked line") } }
        TrackingLog.upload()
        waitFor { File(folder, "tracking").walk().any { it.isFile && it.readText().contains("tracked line") } }
        // After a successful upload, the "upload" folder inside the log directory is empty or
        // missing.
        waitFor { File(log, "upload").listFiles().isNullOrEmpty() }
        // Several waiting files each reach the server.
        File(log, "a.txt").writeText("line a")
        File(log, "b.txt").writeText("line b")
        // Files written straight into the log directory are also picked up by upload.
        TrackingLog.upload()
        waitFor { File(folder, "tracking").walk().filter { it.isFile }.map { it.readText() }.toSet().containsAll(setOf("line a", "line b")) }
        server.stop()
    }
}
