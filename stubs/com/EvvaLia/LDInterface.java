/*
 * Stand-in for the chat engine's callback interfaces: answers of requests, and the error
 * recorder the engine reports each failed request to.
 */
package com.EvvaLia;

public class LDInterface {

    public interface IEmptyCallback {
        void onSuccess();

        void onError(LiveDataStruct.LDAnswer answer);
    }

    public interface ICallback<T> {
        void onSuccess(T result);

        void onError(LiveDataStruct.LDAnswer answer);
    }

    public interface ISendMsgCallback {
        /** The time and id the server gave the message, and its text as stored. */
        void onSuccess(long timestamp, long messageId, String msg);

        void onError(LiveDataStruct.LDAnswer answer);
    }

    public interface IErrorRecorder {
        void recordError(String message);
    }
}
