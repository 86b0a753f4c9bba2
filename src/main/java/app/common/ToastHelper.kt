package app.common

import android.content.Context
import android.widget.Toast

object ToastHelper {

    /** Callers reach the helper as ToastHelper.instance too. */
    val instance: ToastHelper get() = this

    /**
     * Safe to call from any thread, because the toast is always shown on the main thread.
     */
    fun showToast(context: Context,msg: String) {
        runOnMain {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

}
