package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

/**
 * A monitoring trace of something the SDK did, with its details; trace() logs it as a rum line.
 */
public class RumTraceNormalEvent {

    private final String name;
    private final JsonObject details;

    public RumTraceNormalEvent(String name, JsonObject details) {
        this.name = name;
        this.details = details;
    }

    public void trace() {
        // The name is the tag, at debug level. The line reads "[rum/rum] " followed by the
        // details. Details must not be null.
        LogUtil.terminal(new CGNormalReportLog.Builder(name, "rum").logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).logs(details.toString()).build());
    }
}
