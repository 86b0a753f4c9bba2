package web

import android.content.Intent

/**
 * Lets the host app follow the web page's lifecycle: it sets its listener on the [Holder].
 */
interface WebLifecycle {
    fun onCreate()
    fun onStart()
    fun onStop()
    fun onDestroy()
    fun onBackPressed()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    class Holder private constructor() {
        var listener: WebLifecycle? = null

        companion object {
            private val holder = Holder()

            @JvmStatic
            fun get() = holder
        }
    }
}
