/*
 * Stand-in for the chat engine's message and conversation types.
 */
package com.EvvaLia.RTMLib;

import java.util.List;

public class RTMStruct {

    public static class RTMMessage {
        public long fromUid;
        /** The receiving user of a P2P message, or the group. */
        public long targetId;
        public int messageType;
        public long messageId;
        public String stringMessage;
        public String attrs;
        public long modifiedTime;

        public String getInfo() {
            return String.format("fromUid:%d targetId:%d messageType:%d messageId:%d message:%s attrs:%s modifiedTime:%d",
                    fromUid, targetId, messageType, messageId, stringMessage, attrs, modifiedTime);
        }
    }

    /** A stored message; cursorId is its place in its conversation, counted from 1. */
    public static class RTMHistoryMessage extends RTMMessage {
        public long cursorId;
    }

    /** One page of history; beginMsec, endMsec and lastId ask for the next page. */
    public static class RTMHistoryMessageResult {
        public int count;
        public long beginMsec;
        public long endMsec;
        public long lastId;
        public List<RTMHistoryMessage> messages;
    }

    public static class RTMConversationInfo {
        /** The other user of a P2P conversation, or the group. */
        public long targetId;
        public int unreadNum;
        public RTMHistoryMessage lastHistortMessage;
    }

    public static class RTMUnreadConversationInfo {
        public List<RTMConversationInfo> p2pUnread;
        public List<RTMConversationInfo> groupUnread;
    }
}
