/*
 * Base activity that hands out request codes and keeps an optional callback per code until a
 * result for that code arrives. storePending issues the code and records the callback, both result
 * hooks remove it again through takePending, and requestPermissionsWithCallback passes a code from
 * storePending to the platform permission request.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import app.util.DzLogger;

import java.util.HashMap;

@SuppressLint({"HandlerLeak", "NewApi", "UseSparseArrays"})
public abstract class BaseActivity extends Activity {

    public interface PermissionCallback {
    }

    public static DzLogger LOG = DzLogger.getLogger("DzActivity");

    // Maps request code to callback. It is created when the first callback is stored and set back
    // to null once emptied, so null means nothing is pending.
    public HashMap<Integer, Object> pendingCallbacks = null;
    public int nextRequestCode = 1000;

    public final int storePending(Object callback) {
        int requestCode;
        // The lock is the class object, so every activity instance shares it even though the
        // fields belong to each instance.
        synchronized (BaseActivity.class) {
            requestCode = nextRequestCode++;
            // Codes run from 1000 to 9999 inclusive. Handing out 9999 drops the counter back to
            // 1000, so a code repeats after 9000 requests.
            if (requestCode >= 9999) {
                nextRequestCode = 1000;
            }

            // A null callback still uses up a code but leaves no entry.
            if (callback != null) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new HashMap<>();
                }

                pendingCallbacks.put(requestCode, callback);
            }
        }

        return requestCode;
    }

    public final Object takePending(int requestCode) {
        Object callback = null;
        synchronized (BaseActivity.class) {
            if (pendingCallbacks != null) {
                callback = pendingCallbacks.get(requestCode);
                if (callback != null) {
                    pendingCallbacks.remove(requestCode);
                    if (pendingCallbacks.isEmpty()) {
                        pendingCallbacks = null;
                    }
                }
            }
        }
        return callback;
    }

    public final void requestPermissionsWithCallback(String[] permissions, final PermissionCallback callback) {
        requestPermissions(permissions, storePending(callback));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOG.isVerboseEnabled()) {
            LOG.logVerboseFormat("%s.onActivityResult(%d, %d, ..)",
                    getClass().getSimpleName(),
                    requestCode, resultCode);
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Drops whatever entry was stored under this code.
        takePending(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        takePending(requestCode);
    }
}
