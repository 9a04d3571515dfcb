/*
 * Stand-in for the chat (RTM) server, in this process: one per endpoint and project id, shared
 * by every engine created here. It keeps the messages of each P2P pair and each group, answers
 * history pages, lists a user's conversations, counts what each user has not read, pushes each
 * new message to the other logged-in users it is for, and kicks out an older login of a uid.
 * dropConnection plays a lost connection.
 */
package com.EvvaLia;

import com.EvvaLia.LiveDataStruct.ConversationType;
import com.EvvaLia.RTMLib.RTMStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

    /** The type of chat messages; basic messages have any other type. */
    public static final int CHAT_TYPE = 30;
    static final int EMPTY_TOKEN = 200001;
    static final int NOT_LOGGED_IN = 200002;
    static final int EMPTY_DEVICE_TOKEN = 200003;

    private static final Map<String, ChatServer> servers = new HashMap<>();

    private final Map<Long, LDEngine> logins = new HashMap<>();
    private final Map<Long, Set<String>> devices = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private long lastMessageId;

    /** The server's error answer to a request. */
    static class Refused extends RuntimeException {
        final LiveDataStruct.LDAnswer answer;

        Refused(int code, String message) {
            super(message);
            answer = new LiveDataStruct.LDAnswer(code, message);
        }
    }

    /** A P2P pair (a, b) or a group (a = b = its id). */
    private static class Conversation {
        final ConversationType type;
        final long a;
        final long b;
        /** P2P: the pair; group: the users who have sent to it or read it. */
        final Set<Long> members = new HashSet<>();
        final List<RTMStruct.RTMHistoryMessage> messages = new ArrayList<>();
        final Map<Long, Long> readUpTo = new HashMap<>();

        Conversation(ConversationType type, long a, long b) {
            this.type = type;
            this.a = a;
            this.b = b;
        }
    }

    static ChatServer of(String endpoint, long pid) {
        return servers.computeIfAbsent(endpoint + "#" + pid, key -> new ChatServer());
    }

    /** Drops the connection of a logged-in user, as a network failure would; its engine logs in again. */
    public static void dropConnection(String endpoint, long pid, long uid) {
        LDEngine engine = of(endpoint, pid).logins.remove(uid);
        if (engine != null) {
            engine.connectionClosed();
        }
    }

    void login(LDEngine engine, String token) {
        if (token == null || token.isEmpty()) {
            throw new Refused(EMPTY_TOKEN, "empty token");
        }
        LDEngine older = logins.put(engine.uid, engine);
        if (older != null && older != engine) {
            older.kickout();
        }
    }

    private void checkLogin(LDEngine engine) {
        if (logins.get(engine.uid) != engine) {
            throw new Refused(NOT_LOGGED_IN, "not logged in");
        }
    }

    Set<String> devices(LDEngine engine, String deviceToken) {
        checkLogin(engine);
        if (deviceToken == null || deviceToken.isEmpty()) {
            throw new Refused(EMPTY_DEVICE_TOKEN, "empty device token");
        }
        return devices.computeIfAbsent(engine.uid, uid -> new HashSet<>());
    }

    private Conversation conversation(long uid, long targetId, ConversationType type) {
        String key = type == ConversationType.P2P ? type + ":" + Math.min(uid, targetId) + ":" + Math.max(uid, targetId) : type + ":" + targetId;
        Conversation c = conversations.get(key);
        if (c == null) {
            c = type == ConversationType.P2P ? new Conversation(type, uid, targetId) : new Conversation(type, targetId, targetId);
            if (type == ConversationType.P2P) {
                c.members.add(uid);
                c.members.add(targetId);
            }
            conversations.put(key, c);
        }
        return c;
    }

    RTMStruct.RTMHistoryMessage send(LDEngine engine, long targetId, ConversationType type, int mtype, String text, String attrs) {
        checkLogin(engine);
        Conversation c = conversation(engine.uid, targetId, type);
        RTMStruct.RTMHistoryMessage msg = new RTMStruct.RTMHistoryMessage();
        msg.fromUid = engine.uid;
        msg.targetId = targetId;
        msg.messageType = mtype;
        msg.messageId = ++lastMessageId;
        msg.stringMessage = text;
        msg.attrs = attrs;
        msg.modifiedTime = System.currentTimeMillis();
        msg.cursorId = c.messages.size() + 1;
        c.messages.add(msg);
        c.members.add(engine.uid);
        for (long member : c.members) {
            LDEngine receiver = logins.get(member);
            if (member != engine.uid && receiver != null) {
                receiver.push(msg, type);
            }
        }
        return msg;
    }

    RTMStruct.RTMHistoryMessageResult history(LDEngine engine, long targetId, ConversationType type, boolean asc, int count, long beginMsec, long endMsec, long lastId, List<Integer> mtypes) {
        checkLogin(engine);
        Conversation c = conversation(engine.uid, targetId, type);
        c.members.add(engine.uid);
        c.readUpTo.put(engine.uid, (long) c.messages.size());
        RTMStruct.RTMHistoryMessageResult page = new RTMStruct.RTMHistoryMessageResult();
        page.beginMsec = beginMsec;
        page.endMsec = endMsec;
        page.lastId = lastId;
        page.messages = new ArrayList<>();
        int size = c.messages.size();
        for (int i = 0; i < size && page.messages.size() != count; i++) {
            RTMStruct.RTMHistoryMessage msg = c.messages.get(asc ? i : size - 1 - i);
            boolean next = lastId == 0 || (asc ? msg.cursorId > lastId : msg.cursorId < lastId);
            if (next && msg.modifiedTime >= beginMsec && (endMsec == 0 || msg.modifiedTime <= endMsec) && matches(mtypes, msg.messageType)) {
                page.messages.add(msg);
                page.lastId = msg.cursorId;
                if (asc) {
                    page.beginMsec = msg.modifiedTime;
                } else {
                    page.endMsec = msg.modifiedTime;
                }
            }
        }
        page.count = page.messages.size();
        return page;
    }

    List<RTMStruct.RTMConversationInfo> conversations(LDEngine engine, long time, List<Integer> mtypes, ConversationType type) {
        checkLogin(engine);
        List<RTMStruct.RTMConversationInfo> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            RTMStruct.RTMConversationInfo info = info(c, engine.uid, mtypes);
            if (c.type == type && info != null && info.lastHistortMessage.modifiedTime >= time) {
                list.add(info);
            }
        }
        list.sort((x, y) -> Long.compare(y.lastHistortMessage.messageId, x.lastHistortMessage.messageId));
        return list;
    }

    RTMStruct.RTMUnreadConversationInfo unread(LDEngine engine, boolean clear, long targetId, List<Integer> mtypes) {
        checkLogin(engine);
        RTMStruct.RTMUnreadConversationInfo box = new RTMStruct.RTMUnreadConversationInfo();
        box.p2pUnread = new ArrayList<>();
        box.groupUnread = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            RTMStruct.RTMConversationInfo info = info(c, engine.uid, mtypes);
            if (info != null && info.unreadNum > 0 && (targetId == 0 || info.targetId == targetId)) {
                (c.type == ConversationType.P2P ? box.p2pUnread : box.groupUnread).add(info);
                if (clear) {
                    c.readUpTo.put(engine.uid, (long) c.messages.size());
                }
            }
        }
        return box;
    }

    /** What uid sees of a conversation it is in, if it holds a message of those types; else null. */
    private static RTMStruct.RTMConversationInfo info(Conversation c, long uid, List<Integer> mtypes) {
        RTMStruct.RTMConversationInfo info = new RTMStruct.RTMConversationInfo();
        for (RTMStruct.RTMHistoryMessage msg : c.messages) {
            if (matches(mtypes, msg.messageType)) {
                info.lastHistortMessage = msg;
                if (msg.fromUid != uid && msg.cursorId > c.readUpTo.getOrDefault(uid, 0L)) {
                    info.unreadNum++;
                }
            }
        }
        if (!c.members.contains(uid) || info.lastHistortMessage == null) {
            return null;
        }
        info.targetId = c.a == uid ? c.b : c.a;
        return info;
    }

    private static boolean matches(List<Integer> mtypes, int mtype) {
        return mtypes == null || mtypes.isEmpty() || mtypes.contains(mtype);
    }
}
