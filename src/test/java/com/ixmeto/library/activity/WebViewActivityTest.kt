/*
 * Opens WebViewActivity through newLauncher, as its callers do, and checks what a page config
 * changes and which lifecycle scripts the page receives. The first test steps the activity through
 * each lifecycle call with its controller. Because only the last evaluated script is read, each
 * call is matched to the XSLifeApi script it produced. The second test pushes history entries into
 * the system WebView's shadow to test the toolbar's back button.
 */
package com.ixmeto.library.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import app.webinit.AppInitializer
import com.ixmeto.library.XSWebSDKInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The generic web page as its callers open it (the agreement dialogs' links), from the start.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        XSWebSDKInstaller().attachInfo(app, ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
        AppInitializer.init(useSystemWebView = true)
    }

    @Test
    fun pageLoadsWithItsConfigAndHearsItsLifecycle() {
        // The config asks for a red toolbar, one extra request header, landscape orientation and
        // going to the desktop when back has nothing left.
        val config = WebViewActivity.PageConfig(showToolbar = true, toolbarColor = "#FF0000",
            headers = mapOf("X-Shop" to "7"), orientation = "landscape", backToDesktopWhenGoBack = true)
        WebViewActivity.newLauncher(app, "https://shop.example/a.html", config)!!.start()
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity)
        // Only create has run, yet the page has already reported app foreground and loaded the URL
        // with the config's headers.
        val page = controller.create().get()
        val system = page.getWebView().view as WebView
        // Returns the last evaluated script, so each check sees only the latest lifecycle call, or
        // an empty string before any.
        fun script() = shadowOf(system).lastEvaluatedJavascript ?: ""
        assertTrue(script().startsWith("XSLifeApi.onAppForeground("))
        assertEquals("https://shop.example/a.html", shadowOf(system).lastLoadedUrl)
        assertEquals(mapOf("X-Shop" to "7"), shadowOf(system).lastAdditionalHttpHeaders)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.requestedOrientation)
        assertEquals(View.VISIBLE, page.binding.xsToolbar.visibility)
        // #FF0000 becomes a ColorDrawable whose color equals Color.RED.
        assertEquals(Color.RED, (page.binding.xsToolbar.background as ColorDrawable).color)

        // start and resume together leave onPageResume as the last script.
        controller.start().resume()
        assertTrue(script().startsWith("XSLifeApi.onPageResume("))
        // The toolbar's refresh asks the page to reload itself.
        page.binding.xsToolbar.getChildAt(3).performClick()
        assertEquals("window.flutterBridge.reloadPage();", script())
        // With no history left, back goes to the desktop and the page stays.
        page.onBackPressed()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(page.isFinishing)
        // Each later lifecycle step replaces the last script with its own XSLifeApi call.
        controller.pause()
        assertTrue(script().startsWith("XSLifeApi.onPagePause("))
        controller.stop()
        assertTrue(script().startsWith("XSLifeApi.onAppBackground("))
        controller.destroy()
        assertTrue(script().startsWith("XSLifeApi.onPageDestroy("))
    }

    @Test
    fun toolbarBackGoesBackInThePageThenClosesIt() {
        // No config is given, so back does not go to the desktop.
        WebViewActivity.newLauncher(app, "https://shop.example/a.html")!!.start()
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val system = shadowOf(page.getWebView().view as WebView)
        // The page went on to a second one.
        system.pushEntryToHistory("https://shop.example/a.html")
        system.pushEntryToHistory("https://shop.example/b.html")
        val back = page.binding.xsToolbar.getChildAt(0)
        back.performClick()
        // The first click goes back once in the WebView and keeps the page open.
        assertEquals(1, system.goBackInvocations)
        assertFalse(page.isFinishing)
        back.performClick()
        // The second click finds no history left and finishes the page.
        assertTrue(page.isFinishing)
    }
}
