package com.EvvaLia;

public interface IBasePushProcessor {
    /**
     * Interface fields are implicitly public static final, so this is a shared constant for every
     * implementation.
     */
    int internalReloginMaxTimes = 300;

    void kickout();

    void reloginCompleted(long clientID, boolean success, LiveDataStruct.LDAnswer answer, int reloginSeqID);

    boolean reloginWillStart(long clientID, int reloginTimes);

    void rtmConnectClose(long clientID);
}
