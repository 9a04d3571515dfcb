/*
 * Declares four default methods, each forwarding to the same-named static method of
 * IBasePushProcessorDefaults with this as first argument, so implementers override only what they
 * need.
 */
package com.EvvaLia;

public interface IBasePushProcessor {
    int internalReloginMaxTimes = 300;

    default void kickout() { IBasePushProcessorDefaults.kickout(this); }

    default void reloginCompleted(long clientID, boolean success, LiveDataStruct.LDAnswer answer, int reloginSeqID) { IBasePushProcessorDefaults.reloginCompleted(this, clientID, success, answer, reloginSeqID); }

    default boolean reloginWillStart(long clientID, int reloginTimes) { return IBasePushProcessorDefaults.reloginWillStart(this, clientID, reloginTimes); }

    default void rtmConnectClose(long clientID) { IBasePushProcessorDefaults.rtmConnectClose(this, clientID); }
}
