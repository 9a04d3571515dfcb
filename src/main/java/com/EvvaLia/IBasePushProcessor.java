package com.EvvaLia;

public interface IBasePushProcessor {
    /**
     * Interface fields are implicitly public static final, so this is a shared constant for every
     * implementation.
     */
    int internalReloginMaxTimes = 300;

    default void kickout() { IBasePushProcessor$_CC.$default$kickout(this); }

    default void reloginCompleted(long clientID, boolean success, LiveDataStruct.LDAnswer answer, int reloginSeqID) { IBasePushProcessor$_CC.$default$reloginCompleted(this, clientID, success, answer, reloginSeqID); }

    default boolean reloginWillStart(long clientID, int reloginTimes) { return IBasePushProcessor$_CC.$default$reloginWillStart(this, clientID, reloginTimes); }

    default void rtmConnectClose(long clientID) { IBasePushProcessor$_CC.$default$rtmConnectClose(this, clientID); }
}
