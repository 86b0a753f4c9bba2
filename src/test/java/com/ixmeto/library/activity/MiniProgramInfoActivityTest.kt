/*
 * Opens the debug page's details entry and builds the details activity from the intent that entry
 * started, then reads every row's views and texts as flat lists. It checks which module fields are
 * shown and that tapping the module id copies it to the clipboard. It then feeds the settings
 * page's results back to show that only the result code -999888 finishes the details activity and,
 * once that code is passed on, the debug page.
 */
package com.ixmeto.library.activity

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import normetra.DebugPage
import normetra.all
import normetra.rows
import normetra.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniProgramInfoActivityTest {

    @Test
    fun moduleDetailsListTheModuleCopyOnTapAndCloseOnTheSwitchResult() {
        val page = DebugPage()
        val app = RuntimeEnvironment.getApplication()
        page.tapMenu("详情信息")
        val detailsIntent = shadowOf(app).nextStartedActivity
        val details = Robolectric.buildActivity(MiniProgramInfoActivity::class.java, detailsIntent).setup().get()
        // The flat lists keep row order, so the text after a label is that label's value, which
        // the version check below relies on.
        val views = details.binding.recyclerView.rows().flatMap { it.all() }
        val texts = views.flatMap { it.texts() }
        for (shown in listOf("基础信息", "ID", "home", "资源映射", "在线地址", "本地 Zip 资源相对路径", "本地 mpp.manifest", "/mpp.manifest"))
            assertTrue(shown, texts.contains(shown))
        // The offline library's version comes from the manifest.
        assertEquals("1.0.0", texts[texts.indexOf("离线包插件") + 1])

        views.first { it is TextView && it.text == "home" }.performClick()
        assertEquals("home", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // Switching the version opens the settings page; its "switched" result closes the details, then the page.
        (views.first { it is TextView && it.text == "切换版本" }.parent as View).performClick()
        // The clickable view is the version row's parent, not its label. The settings intent
        // carries the settings URL in the key_mini_app_module_id extra, and the regex accepts any
        // appVersion.
        val settings = shadowOf(app).nextStartedActivity
        assertTrue(settings.getStringExtra("key_mini_app_module_id")!!
            .matches(Regex("https://settings.example/grape-setting#/home\\?appId=com.xsyxsc.hotStore.android&appVersion=.*&moduleId=home")))
        shadowOf(details).receiveResult(settings, 1, null)
        // A result code of 1 is not the switched result, so the details page stays open.
        assertFalse(details.isFinishing)
        shadowOf(details).receiveResult(settings, -999888, null)
        assertTrue(details.isFinishing)
        // The details activity passes the same code on as its own result, and the debug page
        // finishes when it receives it.
        assertEquals(-999888, shadowOf(details).resultCode)
        shadowOf(page.activity).receiveResult(detailsIntent, -999888, null)
        assertTrue(page.activity.isFinishing)
    }
}
