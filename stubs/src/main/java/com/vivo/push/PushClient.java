/*
 * Stand-in for the vivo push SDK's PushClient (com.vivo.push), which the registry does not serve.
 * A push service is not rebuilt: push is supported on vivo devices only, and turning it on there
 * succeeds (state 0) without a regId; elsewhere it fails with state 101.
 */
package com.vivo.push;

import android.content.Context;
import android.os.Build;

public class PushClient {
    private static PushClient instance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize() {
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(isSupport() ? 0 : 101);
    }

    public String getRegId() {
        return null;
    }
}
