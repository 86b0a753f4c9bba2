/*
 * The test opens the network detail screen for one recorded request and checks what it shows. The
 * installer provider is set up first; navigate then starts the activity, and its intent is used to
 * build it. The rows of the first RecyclerView must show the general fields, the payload and a
 * response section. The last row holds a JsonRecyclerView: tapping a node folds it, and the row's
 * image view copies the raw answer to the clipboard.
 */
package com.ixmeto.debug

import android.content.ClipboardManager
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.debug.jsonview.JsonRecyclerView
import com.ixmeto.library.XSWebSDKInstaller
import debugmodel.DebugEntity
import normetra.all
import normetra.rows
import normetra.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugNetworkDetailActivityTest {

    @Test
    fun requestDetailShowsTheAnswerAsAJsonTreeAndCopiesIt() {
        // The SDK's provider must be created before the debug screen is used.
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        val app = RuntimeEnvironment.getApplication()
        val answer = """{"code":0,"data":{"list":[1,2]}}"""
        DebugNetworkDetailActivity.navigate(app, DebugEntity.NetworkInfo(
            "x1", "https://api.example/a", "POST", "4", "200", "1700000000000", "", "plain text", "5ms", "", answer))
        // The activity is built from the intent navigate started, so it receives the NetworkInfo
        // as navigate passed it.
        val screen = Robolectric.buildActivity(DebugNetworkDetailActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val rows = screen.window.decorView.all().filterIsInstance<RecyclerView>().first().rows()
        val texts = rows.flatMap { it.texts() }
        for (shown in listOf("General", "https://api.example/a", "POST", "200", "Request Payload", "plain text", "Response"))
            assertEquals(shown, true, texts.contains(shown))

        // The answer is a tree: its top level open, "data" and its list folded by a tap.
        val tree = rows.last().all().filterIsInstance<JsonRecyclerView>().single()
        fun lines() = tree.rows().map { it.texts().single() }
        // {2} counts the top level's two keys, {1} the one key in data, and [2] the list's two
        // items, which are shown under their indexes.
        assertEquals(listOf("- {2}", "\"code\": 0", "- \"data\": {1}", "- \"list\": [2]", "\"0\": 1", "\"1\": 2"), lines())
        // Row 2 is data. Folding it hides its list and the list's items, and its sign turns from -
        // to +.
        tree.rows()[2].performClick()
        assertEquals(listOf("- {2}", "\"code\": 0", "+ \"data\": {1}"), lines())

        rows.last().all().filterIsInstance<ImageView>().single().performClick()
        // The copy reaches the clipboard only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(answer, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
