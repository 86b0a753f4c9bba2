package com.ixmeto.library.container

import android.app.Activity
import android.content.MutableContextWrapper
import android.content.pm.ProviderInfo
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.common.WebViewPool
import app.webinit.AppInitializer
import com.ixmeto.library.XSWebSDKInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The pool of page views as the SDK's init sets it up.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewPoolTest {

    /** Lets the main thread run what is queued, then go idle. */
    private fun idle() {
        Handler(Looper.getMainLooper()).post {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A prebuilt view was cleared with an empty document; one built on demand was not. */
    private fun prebuilt(view: XsWebView) = shadowOf(view.view as WebView).lastLoadDataWithBaseURL != null

    @Test
    fun poolPrebuildsWhenIdleAndHandsOutRecycledViews() {
        val app = RuntimeEnvironment.getApplication()
        XSWebSDKInstaller().attachInfo(app, ProviderInfo().apply { authority = "com.xsyxsc.hotStore.android.xswebsdk" })
        AppInitializer.init(useSystemWebView = true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        idle()
        val first = WebViewPool.getWebView(activity)
        assertTrue(prebuilt(first))
        assertSame(activity, (first.context as MutableContextWrapper).baseContext)
        // Handing one out queues the next prebuild.
        idle()
        val second = WebViewPool.getWebView(activity)
        assertNotSame(first, second)
        assertTrue(prebuilt(second))

        first.loadUrl("https://shop.example/")
        WebViewPool.recycle(first)
        assertSame(app, (first.context as MutableContextWrapper).baseContext)
        assertEquals("", first.getInitUrl())
        assertSame(first, WebViewPool.getWebView(activity))

        // A view taken out of the pool is not handed out again.
        WebViewPool.removeFromPools(first)
        WebViewPool.recycle(first)
        val third = WebViewPool.getWebView(activity)
        assertNotSame(first, third)

        WebViewPool.clearAll(activity)
        assertTrue(shadowOf(second.view as WebView).wasDestroyCalled())
        idle()
        val fresh = WebViewPool.getWebView(activity)
        assertTrue(prebuilt(fresh))
        assertTrue(fresh !== second && fresh !== third)
    }
}
