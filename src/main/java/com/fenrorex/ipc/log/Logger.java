package com.fenrorex.ipc.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log that logs everything under the single tag "fenrorex".
 */
public class Logger {

    private static final String TAG = "fenrorex";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
