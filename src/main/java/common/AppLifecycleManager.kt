package common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its callbacks when a page is created, resumed, paused or destroyed, and when the app as a
 * whole comes to the foreground or goes to the background: its first activity started, its last
 * one stopped, counted from [track] on, whenever a callback registered.
 */
class AppLifecycleManager private constructor() : Application.ActivityLifecycleCallbacks {

    abstract class LifecycleCallback {
        abstract fun onAppForeground(activity: Activity)
        abstract fun onAppBackground(activity: Activity)
        abstract fun onPageCreate(activity: Activity)
        abstract fun onPageResume(activity: Activity)
        abstract fun onPagePause(activity: Activity)
        abstract fun onPageDestroy(activity: Activity)
    }

    private val callbacks = CopyOnWriteArrayList<LifecycleCallback>()
    private var application: Application? = null
    private var startedPages = 0

    /** Counts the app's started activities; the SDK's installer calls it as the app starts. */
    fun track(application: Application) {
        if (this.application === application) return
        this.application = application
        startedPages = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    fun register(application: Application, callback: LifecycleCallback) {
        track(application)
        callbacks.add(callback)
    }

    fun unregister(application: Application, callback: LifecycleCallback) {
        callbacks.remove(callback)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.forEach { it.onPageCreate(activity) }

    override fun onActivityStarted(activity: Activity) {
        if (startedPages++ == 0) callbacks.forEach { it.onAppForeground(activity) }
    }

    override fun onActivityResumed(activity: Activity) = callbacks.forEach { it.onPageResume(activity) }

    override fun onActivityPaused(activity: Activity) = callbacks.forEach { it.onPagePause(activity) }

    override fun onActivityStopped(activity: Activity) {
        if (--startedPages == 0) callbacks.forEach { it.onAppBackground(activity) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = callbacks.forEach { it.onPageDestroy(activity) }

    companion object {
        private val instance = AppLifecycleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
