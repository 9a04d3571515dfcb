/*
 * Stand-in for the chat engine's shared types: the answer of a failed request and the kinds of
 * conversation.
 */
package com.EvvaLia;

public class LiveDataStruct {

    public enum ConversationType {
        P2P,
        GROUP,
        ROOM
    }

    /** What the server answers; errorCode 0 means success. */
    public static class LDAnswer {
        public int errorCode;
        public String errorMsg;

        public LDAnswer(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public String getErrInfo() {
            return String.format("code:%d msg:%s", errorCode, errorMsg);
        }
    }
}
