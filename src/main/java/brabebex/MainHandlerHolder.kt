/*
 * Builds a Handler on the given Looper, asynchronous when requested, reaching the platform's async
 * variants by reflection and otherwise returning an ordinary Handler.
 */
package brabebex

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Method

object MainHandlerHolder {

    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return Handler(looper)

        val self = Handler::class.java

        // From API 28, the static createAsync factory is invoked with a null receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method: Method = self.getDeclaredMethod("createAsync", Looper::class.java)
            return method.invoke(null, looper) as Handler
        }

        // Older versions try the hidden (Looper, Callback, boolean) constructor with true; only
        // its absence falls back to a plain Handler.
        val constructor = try {
            self.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }

        return constructor.newInstance(looper, null, true)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
