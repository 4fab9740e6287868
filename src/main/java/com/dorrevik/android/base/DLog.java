/*
 * Sends library log lines to the Android log under one fixed tag, errors with their throwable.
 */
package com.dorrevik.android.base;

import android.util.Log;

/**
 * 库内日志
 */
public final class DLog {

    private static final String TAG = "dorrevik";

    private DLog() {
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
