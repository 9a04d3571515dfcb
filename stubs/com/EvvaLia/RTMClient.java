/*
 * Stand-in for the chat engine's RTM client (LDEngine.RTM): each request goes to the engine's
 * ChatServer, and its callback gets the answer.
 */
package com.EvvaLia;

import com.EvvaLia.RTMLib.RTMStruct;

import java.util.Collections;
import java.util.List;

public class RTMClient {

    private static final List<Integer> CHAT = Collections.singletonList(ChatServer.CHAT_TYPE);
    private final LDEngine engine;

    RTMClient(LDEngine engine) {
        this.engine = engine;
    }

    public void addDevice(String deviceToken, LDInterface.IEmptyCallback callback) {
        engine.request(() -> engine.server.devices(engine, deviceToken).add(deviceToken), result -> callback.onSuccess(), callback::onError);
    }

    public void removeDevice(String deviceToken, LDInterface.IEmptyCallback callback) {
        engine.request(() -> engine.server.devices(engine, deviceToken).remove(deviceToken), result -> callback.onSuccess(), callback::onError);
    }

    /** The user's conversations of that type with a message of those types (null: any) since time. */
    public void getAllConversation(long time, List<Integer> mtypes, LiveDataStruct.ConversationType type, LDInterface.ICallback<List<RTMStruct.RTMConversationInfo>> callback) {
        engine.request(() -> engine.server.conversations(engine, time, mtypes, type), callback::onSuccess, callback::onError);
    }

    public void getHistoryChat(long targetId, LiveDataStruct.ConversationType type, boolean asc, int count, long beginMsec, long endMsec, long lastId, LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult> callback) {
        getHistoryBasicMessage(targetId, type, asc, count, beginMsec, endMsec, lastId, CHAT, callback);
    }

    public void sendChatMessage(long targetId, LiveDataStruct.ConversationType type, String message, String attrs, LDInterface.ISendMsgCallback callback) {
        sendBasicMessage(targetId, type, ChatServer.CHAT_TYPE, message, attrs, callback);
    }

    /** The unread counts of the user's conversations, or of the one with targetId if it is not 0. */
    public void getAllUnreadConversation(boolean clear, long targetId, List<Integer> mtypes, LDInterface.ICallback<RTMStruct.RTMUnreadConversationInfo> callback) {
        engine.request(() -> engine.server.unread(engine, clear, targetId, mtypes), callback::onSuccess, callback::onError);
    }

    /**
     * One page of the conversation's messages of those types (empty: any), oldest or newest first,
     * at most count, within beginMsec and endMsec (0: open), after the one with cursor lastId
     * (0: from the start). Reading marks the conversation read.
     */
    public void getHistoryBasicMessage(long targetId, LiveDataStruct.ConversationType type, boolean asc, int count, long beginMsec, long endMsec, long lastId, List<Integer> mtypes, LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult> callback) {
        engine.request(() -> engine.server.history(engine, targetId, type, asc, count, beginMsec, endMsec, lastId, mtypes), callback::onSuccess, callback::onError);
    }

    public void sendBasicMessage(long targetId, LiveDataStruct.ConversationType type, int mtype, String message, String attrs, LDInterface.ISendMsgCallback callback) {
        engine.request(() -> engine.server.send(engine, targetId, type, mtype, message, attrs),
                msg -> callback.onSuccess(msg.modifiedTime, msg.messageId, msg.stringMessage), callback::onError);
    }
}
