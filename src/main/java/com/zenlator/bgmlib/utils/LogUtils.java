/*
 * Sends log messages to android.util.Log at debug, error or verbose level under one tag. debug,
 * error and BLE_ERROR only forward to d and e.
 */
package com.zenlator.bgmlib.utils;

import android.util.Log;

/**
 * Writes the library's log lines through android.util.Log under one tag.
 */
public class LogUtils {

    /**
     * BgmManagerTest counts scans by reading the logs under this tag.
     */
    private static final String TAG = "bgmlib";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void BLE_ERROR(String msg) {
        e(msg);
    }
}
