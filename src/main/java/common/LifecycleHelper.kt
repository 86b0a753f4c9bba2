/*
 * Adapts the platform's activity callbacks to a smaller interface. Creation becomes addActivity
 * and the step after creation becomes onActivityReady. Destruction becomes removeActivity followed
 * by onActivityDestroyed. Pause and stop pass straight through, while start, resume and state
 * saving are dropped. Each register call adds another platform listener, so registering twice
 * delivers every event twice.
 */
package common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registers activity callbacks with the Application and hands each activity's lifecycle to them.
 */
class LifecycleHelper private constructor() {

    interface ActivityCallbacks {
        fun onActivityReady(activity: Activity)
        fun addActivity(activity: Activity)
        fun removeActivity(activity: Activity)
        fun onActivityPaused(activity: Activity)
        fun onActivityDestroyed(activity: Activity)
        fun onActivityStopped(activity: Activity)
    }

    fun register(application: Application, callbacks: ActivityCallbacks) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
                callbacks.addActivity(activity)

            // The system calls this default method from API level 29 on. On earlier devices
            // onActivityReady is never called.
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) =
                callbacks.onActivityReady(activity)

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = callbacks.onActivityPaused(activity)

            override fun onActivityStopped(activity: Activity) = callbacks.onActivityStopped(activity)

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            // removeActivity runs before onActivityDestroyed for the same activity.
            override fun onActivityDestroyed(activity: Activity) {
                callbacks.removeActivity(activity)
                callbacks.onActivityDestroyed(activity)
            }
        })
    }

    companion object {
        private val instance = LifecycleHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
