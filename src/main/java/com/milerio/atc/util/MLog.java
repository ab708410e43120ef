/*
 * Writes error messages to the Android log under one shared tag.
 */
package com.milerio.atc.util;

import android.util.Log;

public class MLog {
    private static final String TAG = "ATC";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
