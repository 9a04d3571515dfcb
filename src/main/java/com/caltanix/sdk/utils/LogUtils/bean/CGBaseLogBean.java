package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * A log line of an SDK module.
 */
public class CGBaseLogBean {

    public static final String CAFFEINE_MODULE = "caffeine";
    public static final String CORE_MODULE = "core";
    public static final String BI_MODULE = "bi";

    protected String tag;
    protected String module;
    /**
     * Every line is at debug level unless a builder sets it.
     */
    protected CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    protected CGLog.LogType logType;
    protected String logs;

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    /** The line as written: module, type when set, and text. */
    public String getMessage() {
        // Module "core", no type and text "x" give "[core] x". A null text prints as "null".
        return "[" + module + (logType != null ? "/" + logType : "") + "] " + logs;
    }
}
