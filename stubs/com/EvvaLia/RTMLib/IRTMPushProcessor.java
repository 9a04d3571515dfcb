/*
 * Stand-in for the chat engine's push listener: what the server pushes to a logged-in engine.
 */
package com.EvvaLia.RTMLib;

import com.EvvaLia.LiveDataStruct;

public interface IRTMPushProcessor {

    /** A chat message (type ChatServer.CHAT_TYPE) sent to this user or to one of its groups. */
    void pushChat(RTMStruct.RTMMessage msg, LiveDataStruct.ConversationType type);

    /** A message of any other type. */
    void pushMessage(RTMStruct.RTMMessage msg, LiveDataStruct.ConversationType type);

    void kickoutRoom(long roomId);
}
