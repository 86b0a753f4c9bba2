package com.xsyxsc.hotStore.android

import android.os.Looper
import app.webinit.AppInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS or android.content.pm.PackageManager.GET_ACTIVITIES)
        println("pkg=" + app.packageName + " providers=" + info.providers?.map { it.name } + " acts=" + info.activities?.map { it.name })
        Robolectric.setupContentProvider(com.ixmeto.library.XSWebSDKInstaller::class.java, "com.xsyxsc.hotStore.android.xswebsdk")
        println("app=" + AppInitializer.application)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("dialog=" + ShadowDialog.getLatestDialog())
    }
}
