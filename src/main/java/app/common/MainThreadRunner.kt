/*
 * Runs a block on the main thread: right away and synchronously when the caller is already on it,
 * otherwise posted to the main looper to run later.
 */
package app.common

import android.os.Handler
import android.os.Looper

/**
 * Callers reach runOnMain through this name too.
 */
object MainThreadRunner {
    @JvmStatic
    fun runOnMain(block: () -> Unit) = app.common.runOnMain(block)
}

fun runOnMain(block: () -> Unit){
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block.invoke()
    } else {
        val handler = Handler(Looper.getMainLooper())
        handler.post{
            block.invoke()
        }
    }
}
