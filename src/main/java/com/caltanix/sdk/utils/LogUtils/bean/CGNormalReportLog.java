/*
 * A log line built in steps. The builder fills one instance field by field, and build returns it;
 * the message adds an optional method, class and event tag to the base text.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * A log line with the method and event tag it reports on, when given.
 */
public class CGNormalReportLog extends CGBaseLogBean {

    private String methodName;
    private String eTag;
    private String className;

    @Override
    public String getMessage() {
        // For example, method load, class Foo and eTag x give the base text followed by "
        // (Foo.load) #x"; the class is shown only when a method is set.
        return super.getMessage() + (methodName != null ? " (" + (className != null ? className + "." : "") + methodName + ")" : "") + (eTag != null ? " #" + eTag : "");
    }

    public static class Builder {

        private final CGNormalReportLog log = new CGNormalReportLog();

        public Builder(String tag, String module) {
            log.tag = tag;
            log.module = module;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            log.logLevel = logLevel;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            log.logType = logType;
            return this;
        }

        public Builder logs(String logs) {
            log.logs = logs;
            return this;
        }

        public Builder methodName(String methodName) {
            log.methodName = methodName;
            return this;
        }

        public Builder eTag(String eTag) {
            log.eTag = eTag;
            return this;
        }

        /**
         * Returns the same instance every time, so builder calls made after build still change
         * lines already built.
         */
        public CGNormalReportLog build() {
            return log;
        }

        public Builder className(String className) {
            log.className = className;
            return this;
        }
    }
}
