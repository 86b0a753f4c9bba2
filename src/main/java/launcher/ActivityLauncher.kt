package launcher

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import task.LoadTask

/**
 * The result an activity started for a result hands back.
 */
data class WebData(val requestCode: Int, val resultCode: Int, val data: Intent?)

/**
 * Starts an activity for its result: a fragment without a view, added to the starting activity,
 * receives the result and hands it to the task's callback. From a context that is no activity the
 * activity starts in a new task and no result comes back.
 */
class ActivityLauncher(private val context: Context) {

    fun startForResult(intent: Intent, requestCode: Int): LoadTask<WebData> = LoadTask { callback ->
        val activity = context as? Activity
        if (activity == null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            val fragment = ResultFragment(callback)
            activity.fragmentManager.beginTransaction().add(fragment, "activity_launcher_$requestCode")
                .commitNowAllowingStateLoss()
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    fun launch(intent: Intent, requestCode: Int) = startForResult(intent, requestCode)

    /** The result's parts one by one, for callers in Java. */
    fun interface ScanResultCallback {
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    fun launch(intent: Intent, requestCode: Int, callback: ScanResultCallback) =
        startForResult(intent, requestCode).observe { callback.onResult(it.requestCode, it.resultCode, it.data) }

    @Suppress("DEPRECATION")
    class ResultFragment(private val callback: ((WebData) -> Unit)? = null) : Fragment() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            callback?.invoke(WebData(requestCode, resultCode, data))
        }
    }
}
