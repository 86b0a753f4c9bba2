package common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells its callbacks when a page is created, resumed, paused or destroyed, and when the app as a
 * whole comes to the foreground or goes to the background.
 */
class AppLifecycleManager private constructor() {

    abstract class LifecycleCallback {
        abstract fun onAppForeground(activity: Activity)
        abstract fun onAppBackground(activity: Activity)
        abstract fun onPageCreate(activity: Activity)
        abstract fun onPageResume(activity: Activity)
        abstract fun onPagePause(activity: Activity)
        abstract fun onPageDestroy(activity: Activity)
    }

    private val adapters = HashMap<LifecycleCallback, Application.ActivityLifecycleCallbacks>()
    fun register(application: Application, callback: LifecycleCallback) {
        val adapter = object : Application.ActivityLifecycleCallbacks {
            private var startedPages = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
                callback.onPageCreate(activity)

            override fun onActivityStarted(activity: Activity) {
                if (startedPages++ == 0) callback.onAppForeground(activity)
            }

            override fun onActivityResumed(activity: Activity) = callback.onPageResume(activity)

            override fun onActivityPaused(activity: Activity) = callback.onPagePause(activity)

            override fun onActivityStopped(activity: Activity) {
                if (--startedPages == 0) callback.onAppBackground(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = callback.onPageDestroy(activity)
        }
        adapters[callback] = adapter
        application.registerActivityLifecycleCallbacks(adapter)
    }

    fun unregister(application: Application, callback: LifecycleCallback) {
        adapters.remove(callback)?.let { application.unregisterActivityLifecycleCallbacks(it) }
    }

    companion object {
        private val instance = AppLifecycleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
