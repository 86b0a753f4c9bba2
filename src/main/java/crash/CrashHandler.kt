/*
 * Reports crashes to one listener and keeps the main thread running after them.
 * installCrashHandler stores the listener, then posts a task to the main looper that calls
 * Looper.loop() again inside an endless loop. Throwables from main-thread messages are caught
 * there, passed to the listener, and the loop restarts. A default uncaught-exception handler
 * covers other threads. Callers get the single instance through getInstance.
 */
package crash

import android.os.Handler
import android.os.Looper

class CrashHandler private constructor() {
    fun setCrashListener(crashListener: CrashListener) {
        installCrashHandler(crashListener)
    }

    fun interface CrashListener {
        fun onCrash(thread: Thread?, throwable: Throwable?)
    }

    /**
     * Both handlers read this field, so a later setCrashListener call redirects them. Each call
     * also posts one more nested loop and installs the default handler again.
     */
    private var listener: CrashListener? = null
    private fun installCrashHandler(crashListener: CrashListener) {
        listener = crashListener
        //send a message to keep looping the main thread
        Handler(Looper.getMainLooper()).post {
            // Looper.loop() ends by throwing, so this loop restarts it after each caught throwable
            // and the main thread keeps handling messages.
            while (true) {
                try {
                    Looper.loop()
                } catch (e: Throwable) {
                    if (listener != null) {
                        listener!!.onCrash(
                            Looper.getMainLooper().thread,
                            e
                        )
                    }
                }
            }
        }
        // This replaces any default handler set earlier, so threads other than the main one report
        // only to the listener.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (listener != null) {
                listener!!.onCrash(t, e)
            }
        }
    }

    companion object {
        private var sInstance: CrashHandler? = null
        fun getInstance(): CrashHandler {
                if (sInstance == null) {
                    synchronized(CrashHandler::class.java) {
                        if (sInstance == null) {
                            sInstance = CrashHandler()
                        }
                    }
                }
                return sInstance!!
            }
    }
}
