/*
 * Stand-in for SafeDK's logger, which its build plugin calls from the code it instruments:
 * plain, the line goes to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
