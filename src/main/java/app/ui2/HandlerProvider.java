/*
 * Lazily creates one Handler bound to the main looper and returns it. The synchronized getter
 * keeps concurrent first calls from creating two.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerProvider {

    public static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
