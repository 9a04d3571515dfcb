package com.EvvaLia;

public final class IBasePushProcessor$_CC {
    /**
     * Static holders for the interface's default behaviour, each taking the receiving instance
     * first.
     */
    public static void $default$kickout(IBasePushProcessor iBasePushProcessor) {
    }

    public static void $default$reloginCompleted(IBasePushProcessor iBasePushProcessor, long clientID, boolean success, LiveDataStruct.LDAnswer answer, int reloginSeqID) {
    }

    /**
     * By default a relogin attempt is always allowed to proceed. The other defaults do nothing.
     */
    public static boolean $default$reloginWillStart(IBasePushProcessor iBasePushProcessor, long clientID, int reloginTimes) {
        return true;
    }

    public static void $default$rtmConnectClose(IBasePushProcessor iBasePushProcessor, long clientID) {
    }
}
