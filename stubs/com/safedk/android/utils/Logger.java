/*
 * Stand-in for the ad-safety SDK's logger: plain log lines.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
