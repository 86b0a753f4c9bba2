package normetra

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import app.jsbridge.onBridgeThread
import app.webinit.AppInitializer
import app.webinit.R
import com.google.gson.JsonObject
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.container.DSWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * A module's page opened from the start in MiniProgramActivity: calls XSDebugApi through the
 * bridge's JS entry as the page's scripts do, and opens the floating debug menu.
 */
class DebugPage {
    init {
        Robolectric.setupContentProvider(XSWebSDKInstaller::class.java)
        AppInitializer.init()
        MiniProgramActivity.navigate(RuntimeEnvironment.getApplication(), "home")
    }

    val activity: MiniProgramActivity = Robolectric.buildActivity(
        MiniProgramActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    ).setup().get()
    val webView = activity.getWebView().view as WebView
    val shadow = shadowOf(webView)

    /** The page calls `method` with `data` (JSON); returns the script the page got back. */
    fun call(method: String, data: String): String? {
        val args = JsonObject().apply { addProperty("data", data); addProperty("_dscbstub", "cb") }
        val bridge = shadow.getJavascriptInterface(DSWebView.BRIDGE_NAME) as DSWebView.InnerJavascriptInterface
        onBridgeThread { bridge.call(method, args.toString()) }
        idle()
        return shadow.lastEvaluatedJavascript
    }

    /** The WebView reports the page loaded. */
    fun finishLoading() {
        shadow.webViewClient.onPageFinished(webView, "https://page.example/")
        idle()
    }

    fun debugButton(): View = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager as WindowManagerImpl)
        .views.filterIsInstance<AppCompatButton>().single()

    /** Taps the floating debug button: the menu's entries. */
    fun openMenu(): List<View> {
        debugButton().performClick()
        idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_fun_list)
        return list.rows()
    }

    fun menu() = openMenu().map { it.findViewById<TextView>(R.id.tv_fun_item_name).text.toString() }

    /** Taps the debug menu's entry `name`. */
    fun tapMenu(name: String) {
        openMenu().single { it.findViewById<TextView>(R.id.tv_fun_item_name).text == name }.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The views under this one, itself first. */
fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

fun View.tap(text: String) = all().first { it is TextView && it.text == text }.performClick()


/** Every row of this list, bound by its adapter, whether on screen or not. */
fun RecyclerView.rows(): List<View> = adapter!!.let { adapter ->
    (0 until adapter.itemCount).map { adapter.createViewHolder(this, adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) }.itemView }
}
