package app.jsbridge

import android.os.Looper
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * Every script a [PluginPage] is sent, read one main-thread task at a time: a plug-in's events
 * to the page can follow the answer to a call at once.
 */
class PageScripts(private val page: PluginPage) {
    private val web = shadowOf(page.webView.view as WebView)
    private var last: String? = web.lastEvaluatedJavascript
    private val sent = ArrayList<String>()

    private fun keep() {
        val script = web.lastEvaluatedJavascript
        if (script != null && script !== last) sent.add(script)
        last = script
    }

    /** Calls [method] as the page's script does; gives the callback's name. */
    fun call(method: String, params: String = "{}"): String = page.call(method, params).also { keep() }

    /** Runs the main thread until the page was sent `name(...)`; gives the JSON the page got. */
    fun await(name: String, waitMs: Long = 10_000): JsonObject {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            keep()
            sent.firstOrNull { it.startsWith("$name(") }?.let {
                sent.remove(it)
                val text = JSONArray("[" + it.substring(name.length + 1, it.length - 1) + "]").getString(0)
                return JsonParser.parseString(text).asJsonObject
            }
            if (System.currentTimeMillis() > end) throw AssertionError("no $name in $sent")
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    /** Calls and waits for the answer. */
    fun request(method: String, params: String = "{}"): JsonObject = await(call(method, params))
}
