package com.fenrorex.ipc.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log that logs everything under the single tag "fenrorex".
 */
public class Logger {

    private static final String TAG = "fenrorex";

    public static void d(String messgae) {
        Log.d(TAG, messgae);
    }

    public static void w(String messgae) {
        Log.w(TAG, messgae);
    }

    public static void i(String messgae) {
        Log.i(TAG, messgae);
    }

    public static void e(String messgae) {
        Log.e(TAG, messgae);
    }

    public static void e(String messgae, Throwable throwable) {
        Log.e(TAG, messgae, throwable);
    }
}
