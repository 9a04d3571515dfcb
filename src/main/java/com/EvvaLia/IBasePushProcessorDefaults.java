/*
 * Default bodies for the IBasePushProcessor callbacks, each taking the processor as its first
 * argument. Every one does nothing, except reloginWillStart, which returns true.
 */
package com.EvvaLia;

public final class IBasePushProcessorDefaults {
    public static void kickout(IBasePushProcessor iBasePushProcessor) {
    }

    public static void reloginCompleted(IBasePushProcessor iBasePushProcessor, long clientID, boolean success, LiveDataStruct.LDAnswer answer, int reloginSeqID) {
    }

    public static boolean reloginWillStart(IBasePushProcessor iBasePushProcessor, long clientID, int reloginTimes) {
        return true;
    }

    public static void rtmConnectClose(IBasePushProcessor iBasePushProcessor, long clientID) {
    }
}
