package com.zx.core.http;

import android.util.Log;

/**
 * Logs the errors that the SDK catches and goes on from.
 */
public final class ErrorLogger {

    public static final String TAG = "ZXSDK";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
