/*
 * A web view that shows or hides a floating debug console, switched either by a local broadcast or
 * by the AppInitializer enabled flag. The constructor registers a DebugReceiver with
 * LocalBroadcastManager, and its callback calls showConsole or hideConsole; destroy unregisters
 * it. The console is built only in initConsole, which runs after attachPlugin, so a broadcast that
 * arrives earlier does nothing because console is still null. getActivity unwraps a
 * MutableContextWrapper to find the hosting Activity that the console builder needs, and no
 * console is created without one.
 */
package com.ixmeto.library.container

import app.activity.ActivityDelegate
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.util.AttributeSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.common.Logger2
import debugtool.FloatingDebugPanel as DebugConsole
import app.web.plugin.PluginHost
import app.webinit.AppInitializer

open class DebugWebView constructor(context: Context, attrs: AttributeSet?) :
    DSWebView(context, attrs) {

    var console: DebugConsole? = null
    private var debugReceiver: DebugReceiver? = null
    var pageController: ActivityDelegate? = null

    init {
        val filter = IntentFilter("com.ixmeto.action.localBoradcast.enableDebug")
        if (debugReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(debugReceiver!!)
        }
        debugReceiver = DebugReceiver { enable ->
            if (enable) {
                showConsole()
            } else {
                hideConsole()
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(debugReceiver!!, filter)
    }

    /**
     * Detaching hides and releases the console but leaves the receiver registered; only destroy
     * unregisters it.
     */
    public override fun onDetach() {
        super.onDetach()
        hideConsole()
        console?.release()
    }

    fun getActivity(): Activity? {
        return if (context is MutableContextWrapper) {
            val activity = (context as MutableContextWrapper).baseContext
            if (activity is Activity) activity else null
        } else {
            if (context is Activity) context as Activity else null
        }
    }

    fun hideConsole() {
        console?.hide()
    }

    fun initConsole() {
        if (getActivity() == null) {
            Logger2.log("${Logger2.tagOf(this)} initConsole:activity == null")
            return
        }
        console = DebugConsole.Builder(getActivity()!!, this).build()
        // This sets the first visibility, and later enable-debug broadcasts can change it.
        if (AppInitializer.isEnabled()) {
            showConsole()
        } else {
            hideConsole()
        }
    }

    fun showConsole() {
        console?.show()
    }

    override fun destroy() {
        hideConsole()
        console?.release()
        if (debugReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(debugReceiver!!)
        }
        super.destroy()
    }

    override fun attachPlugin(provider: PluginHost) {
        super.attachPlugin(provider)
        initConsole()
    }
}
