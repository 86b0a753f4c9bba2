/*
 * Robolectric tests that send XSLoadApi calls through a PluginPage and check what the activity's
 * decor view shows afterwards. The helper toast() first runs the work the calls posted to the main
 * looper, then looks for a ToastView among the decor view's direct children. The helper texts()
 * turns a toast or loading layer into its visible strings. The tests cover plain, styled and
 * full-screen loading views, and a failing call with no hint.
 */
package jsapi.loading

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.jsbridge.PluginPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import toastview.ToastView

@RunWith(RobolectricTestRunner::class)
class LoadingJsApiTest {

    /**
     * JUnit builds a new instance for each test method, so each test starts with a fresh page and
     * no toast left over from an earlier test.
     */
    private val page = PluginPage()

    private fun toast(): ToastView? {
        // Idling first runs the calls' posted work before the lookup. Only direct children of the
        // decor view are searched, and null means none is a ToastView.
        ShadowLooper.idleMainLooper()
        val decor = page.activity.window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<ToastView>().firstOrNull()
    }

    /**
     * Walks the tree depth-first in child order, so a styled toast yields its mark before its
     * hint. Views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    @Test
    fun loadingToastShowsUntilDismissed() {
        page.request("XSLoadApi.showLoading", """{"hint":"提交中"}""")
        assertTrue(texts(toast()!!).contains("提交中"))
        page.request("XSLoadApi.dismissLoading")
        // Dismissing removes the toast from the decor view, so the lookup finds nothing.
        assertNull(toast())
    }

    @Test
    fun styledToastsShowTheirMarkAndText() {
        page.request("XSLoadApi.showError", """{"hint":"网络错误"}""")
        // An exact list: the mark's text, then the hint, and no other text in the toast.
        assertEquals(listOf("×", "网络错误"), texts(toast()!!))
        page.request("XSLoadApi.showInfo", """{"hint":"提示"}""")
        assertEquals(listOf("i", "提示"), texts(toast()!!))
        page.request("XSLoadApi.showSuccess", """{"hint":"已完成"}""")
        assertEquals(listOf("✓", "已完成"), texts(toast()!!))
        page.request("XSLoadApi.showToast", """{"hint":"已保存","position":"Top"}""")
        assertTrue(texts(toast()!!).contains("已保存"))
    }

    @Test
    fun fullLoadingCoversAMiniProgramPageUntilDismissed() {
        // The page's script calls once its page has loaded, which ends the page's own loading.
        val mini = PluginPage(module = "home").loaded()
        // The layer is read before the call, so the asserts below check that this same view was
        // shown and then hidden.
        val layer = mini.webView.loadLayout
        mini.request("XSLoadApi.showFullLoading", """{"hint":"提交中"}""")
        ShadowLooper.idleMainLooper()
        // The layer's root is the activity's decor view, so it is attached to this activity's
        // window.
        assertSame(mini.activity.window.decorView, layer.rootView)
        assertEquals(View.VISIBLE, layer.visibility)
        assertTrue(texts(layer).contains("提交中"))
        mini.request("XSLoadApi.dismissFullLoading")
        ShadowLooper.idleMainLooper()
        // Dismissing hides the layer (GONE) rather than detaching it.
        assertEquals(View.GONE, layer.visibility)
    }

    @Test
    fun hintIsRequired() {
        // With "{}" the call still answers; the failure message comes back under "msg".
        assertEquals("调用失败，hint 为空", page.request("XSLoadApi.showSuccess", "{}")["msg"].asString)
    }
}
