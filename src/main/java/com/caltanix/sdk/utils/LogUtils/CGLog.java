package com.caltanix.sdk.utils.LogUtils;

/**
 * Levels and types of the SDK's log lines.
 */
public class CGLog {

    public enum LogLevel {
        /**
         * d is the default level of every log line.
         */
        d, e
    }

    public enum LogType {
        rum
    }
}
