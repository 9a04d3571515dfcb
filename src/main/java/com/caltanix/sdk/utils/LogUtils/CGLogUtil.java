/*
 * Fixes a module and a tag once, so callers get builders for log lines already set to both and
 * write the built lines through LogUtil.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * The log of one module and tag.
 */
public class CGLogUtil {

    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * Returns a new builder on each call.
     */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void logToTerminal(CGBaseLogBean log) {
        LogUtil.terminal(log);
    }
}
