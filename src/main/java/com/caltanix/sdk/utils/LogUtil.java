/*
 * Writes log lines to Android's log at one of two levels: error or debug.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;

/**
 * Writes the SDK's log lines to the device log.
 */
public class LogUtil {

    public enum LogType {
        e
    }

    public static void terminal(CGBaseLogBean log) {
        // Level e maps to ERROR and anything else to DEBUG; the line's text comes from its
        // getMessage.
        Log.println(log.getLogLevel() == CGLog.LogLevel.e ? Log.ERROR : Log.DEBUG, log.getTag(), log.getMessage());
    }

    public static void terminal(LogType type, CGLog.LogType netType, String tag, String message) {
        Log.println(type == LogType.e ? Log.ERROR : Log.DEBUG, tag, netType != null ? "[" + netType + "] " + message : message);
    }
}
