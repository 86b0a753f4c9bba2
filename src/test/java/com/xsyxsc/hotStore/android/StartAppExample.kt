package com.xsyxsc.hotStore.android

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixmeto.library.XSWebSDKInstaller
import com.ixmeto.library.activity.MiniProgramActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import app.common.PreferenceStore
import androidx.work.Configuration
import androidx.work.WorkManager
import stubs.StubServer

/**
 * Starts the app as its Android host does, prints what each screen shows and saves a PNG of it to
 * app/target/screens (main-thread work through StartTest.kt's onMain). Run it with the command the
 * README gives.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppExample {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(name: String, root: View) = onMain {
        println("== $name: ${texts(root)}")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.absolutePath}")
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's provider sets up the SDK as the app's process starts.
        onMain { XSWebSDKInstaller().attachInfo(app, ProviderInfo().apply { authority = "$packageName.xswebsdk" }) }
        // The module server is the local stand-in, serving the home bundle the app ships.
        val folder = Files.createTempDirectory("modules").toFile()
        app.assets.open("offline_resource/home.zip").use { it.copyTo(File(folder, "home.zip").outputStream()) }
        val server = StubServer(folder).start()
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        PreferenceStore.put("grape_setting", "qt_server_url", server.baseUrl)
        val launcher = onMain { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        show("1-splash", launcher.window.decorView)
        val consent = ShadowDialog.getLatestDialog()
        show("2-consent", consent.window!!.decorView)
        onMain { consent.findViewById<View>(R.id.dialog_agreement_confirm).performClick() }
        // The splash calls back, and the launcher opens the built-in home module.
        val home = onMain {
            Robolectric.buildActivity(MiniProgramActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        }
        val end = System.currentTimeMillis() + 10_000
        while (onMain { (home.getWebView().view as android.webkit.WebView).url } == null && System.currentTimeMillis() < end) Thread.sleep(100)
        println("== home page: ${onMain { (home.getWebView().view as android.webkit.WebView).url }}")
        show("3-home", home.window.decorView)
        server.stop()
    }

    private val packageName = "com.xsyxsc.hotStore.android"
}
