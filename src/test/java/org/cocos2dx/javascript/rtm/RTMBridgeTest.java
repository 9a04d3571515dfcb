/*
 * Exercises RTMBridge's static methods against ChatServer, each test on its own endpoint name so
 * that ChatServer.of hands it a fresh server with no earlier messages or logins. login
 * re-initialises the bridge as another uid, so a test can play several users. Earlier uids stay
 * logged in on the server and receive pushes, while later calls act as the newest uid. The bridge
 * answers through JS calls named by each callback argument; last and count read them from js()
 * after queued requests and pushes have run.
 */
package org.cocos2dx.javascript.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.EvvaLia.ChatServer;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class RTMBridgeTest extends AppTestBase {

    /** Logs uid in on the chat server of endpoint, as the game does; the bridge then acts as uid. */
    private void login(String endpoint, long uid) {
        RTMBridge.initRtmClient(endpoint, "5", String.valueOf(uid));
        RTMBridge.loginRTMClient("token-" + uid, "onLogin");
        // Runs the queued login so the next step sees this uid logged in.
        js();
    }

    /** The argument of the last JS call to function, as JSON. */
    private JSONObject last(String function) throws Exception {
        List<String> calls = js();
        for (int i = calls.size() - 1; i >= 0; i--) {
            // Searches from the end so the latest call wins, then strips the name, its '(' and the
            // final ')': "sent({...})" yields the object text.
            if (calls.get(i).startsWith(function + "(")) {
                return new JSONObject(calls.get(i).substring(function.length() + 1, calls.get(i).length() - 1));
            }
        }
        throw new AssertionError(function + " not called: " + calls);
    }

    private long count(String prefix) {
        return js().stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void loginAnswersOneZero_anEmptyTokenOrACallBeforeLoginGetTheServersError() throws Exception {
        // Requests run in the order queued, so sessions and device reach the server before any
        // login and are refused as not logged in. The empty token is refused, with the error
        // logged under the package name, and only the second login succeeds.
        RTMBridge.initRtmClient("rtm-login", "5", "7");
        RTMBridge.getAllSessions("sessions");
        RTMBridge.addDevice("device-7", "device");
        RTMBridge.loginRTMClient("", "bad");
        RTMBridge.loginRTMClient("token-7", "good");
        assertEquals("not logged in", last("sessions").getJSONObject("error").getString("ex"));
        assertTrue(js().contains("device(0)"));
        assertTrue(js().contains("bad(0,1)"));
        assertTrue(js().contains("good(1,0)"));
        assertTrue(ShadowLog.getLogsForTag(app.getPackageName()).stream().anyMatch(log -> log.msg.contains("empty token")));
    }

    @Test
    public void addAndRemoveDeviceAnswerOne() {
        login("rtm-device", 7);
        RTMBridge.addDevice("device-7", "added");
        RTMBridge.removeDevice("device-7", "removed");
        assertTrue(js().contains("added(1)"));
        assertTrue(js().contains("removed(1)"));
    }

    @Test
    public void p2pChatReachesThePeerAndBecomesASession() throws Exception {
        login("rtm-p2p", 7);
        // Both uids stay logged in; the bridge now acts as 8, so the chat goes from 8 to 7 and is
        // pushed to 7's engine.
        login("rtm-p2p", 8);
        RTMBridge.sendP2PMessageChat("7", "hi", "{\"k\":1}", "sent");
        RTMBridge.getAllSessions("sessions");
        JSONObject sent = last("sent");
        JSONObject received = last("RTMModel.onRecvChat");
        assertEquals("hi", sent.getString("msg"));
        assertEquals(sent.getLong("messageId"), received.getLong("messageId"));
        assertEquals(sent.getLong("mtime"), received.getLong("modifiedTime"));
        assertEquals(8, received.getLong("fromUid"));
        assertEquals(7, received.getLong("toId"));
        assertEquals("{\"k\":1}", received.getString("attrs"));
        // The chat just sent makes 7 the only P2P session of 8.
        assertEquals("[7]", last("sessions").getJSONArray("p2pArray").toString());
    }

    @Test
    public void groupChatAndTypedMessagesReachOnlyTheMembers() throws Exception {
        login("rtm-group", 7);
        // Reading history makes 7 a group member; 9 never sends or reads, so of the three only 7
        // gets the pushes and each count is 1.
        RTMBridge.getGroupHistoryMessage("200", true, 10, "0", "0", "0", "[]", "read");
        login("rtm-group", 9);
        login("rtm-group", 8);
        RTMBridge.sendGroupMessageChat("200", "hello", "", "sent");
        // Type 41 is not ChatServer.CHAT_TYPE, so it arrives as a group message, not a chat.
        RTMBridge.sendGroupMessage("200", 41, "gift", "", "sent");
        assertEquals(1, count("RTMModel.onRecvGroupChat"));
        assertEquals(1, count("RTMModel.onRecvGroupMessage"));
        assertEquals("hello", last("RTMModel.onRecvGroupChat").getString("stringMessage"));
        assertEquals(41, last("RTMModel.onRecvGroupMessage").getInt("messageType"));
    }

    @Test
    public void historyComesInTheOrderAskedAndItsPagingFieldsFetchTheNextPageToTheEnd() throws Exception {
        login("rtm-history", 7);
        login("rtm-history", 8);
        for (String text : new String[] {"one", "two", "three"}) {
            RTMBridge.sendP2PMessageChat("7", text, "", "sent");
        }
        // Descending gives the newest first. The ascending page of two ends at cursor 2, which
        // becomes lastid, and begin becomes the time of "two". Passing those back returns only
        // "three", and the next page, after cursor 3, is empty.
        RTMBridge.getP2PHistoryChat("7", false, 2, "0", "0", "0", "page");
        assertEquals("[three, two]", texts(last("page")));
        RTMBridge.getP2PHistoryChat("7", true, 2, "0", "0", "0", "page");
        JSONObject page = last("page");
        assertEquals("[one, two]", texts(page));
        RTMBridge.getP2PHistoryChat("7", true, 2, page.getString("begin"), page.getString("end"), page.getString("lastid"), "page");
        page = last("page");
        assertEquals("[three]", texts(page));
        RTMBridge.getP2PHistoryChat("7", true, 2, page.getString("begin"), page.getString("end"), page.getString("lastid"), "page");
        assertEquals("[]", texts(last("page")));
    }

    @Test
    public void groupHistoryKeepsTheTypesAskedAndAnEmptyFilterKeepsAll() throws Exception {
        login("rtm-types", 8);
        RTMBridge.sendGroupMessageChat("300", "hello", "", "sent");
        RTMBridge.sendGroupMessage("300", 41, "gift", "", "sent");
        // Sender 8 joins group 300 by sending; [41] keeps only the gift, [] keeps both in the
        // order sent.
        RTMBridge.getGroupHistoryMessage("300", true, 10, "0", "0", "0", "[41]", "typed");
        RTMBridge.getGroupHistoryMessage("300", true, 10, "0", "0", "0", "[]", "all");
        assertEquals("[gift]", texts(last("typed")));
        assertEquals("[hello, gift]", texts(last("all")));
    }

    @Test
    public void unreadCountsPerConversationUntilItsHistoryIsRead() throws Exception {
        login("rtm-unread", 7);
        // 7 reads group 300 first so it counts as a member and the later group message is unread
        // for it.
        RTMBridge.getGroupHistoryMessage("300", true, 10, "0", "0", "0", "[]", "read");
        login("rtm-unread", 8);
        RTMBridge.sendP2PMessageChat("7", "one", "", "sent");
        RTMBridge.sendP2PMessageChat("7", "two", "", "sent");
        RTMBridge.sendGroupMessageChat("300", "hello", "", "sent");
        login("rtm-unread", 7);
        RTMBridge.getAllUnreadConversation("0", "[]", "unread");
        assertEquals("{\"groupUnread\":[{\"targetId\":300,\"unreadNum\":1}],\"p2pUnread\":[{\"targetId\":8,\"unreadNum\":2}]}", last("unread").toString());
        // Reading history marks the whole conversation read even though this page holds one
        // message, so 8 leaves p2pUnread.
        RTMBridge.getP2PHistoryChat("8", true, 1, "0", "0", "0", "page");
        RTMBridge.getAllUnreadConversation("0", "[]", "unread");
        assertEquals("[]", last("unread").getJSONArray("p2pUnread").toString());
    }

    @Test
    public void aSecondLoginOfTheUidKicksOutTheFirst() {
        login("rtm-kickout", 7);
        // The second engine of uid 7 replaces the first on the server. The first is kicked out,
        // the bridge logs its kickout message, and only the current engine gets the push, hence
        // one onRecvChat.
        login("rtm-kickout", 7);
        login("rtm-kickout", 8);
        RTMBridge.sendP2PMessageChat("7", "hi", "", "sent");
        assertEquals(1, count("RTMModel.onRecvChat"));
        assertTrue(ShadowLog.getLogsForTag("RTMBridge").stream().anyMatch(log -> log.msg.equals("被服务器踢下线")));
    }

    @Test
    public void aDroppedConnectionLogsInAgain() throws Exception {
        login("rtm-relogin", 7);
        login("rtm-relogin", 8);
        // The server forgets 7's login; js() runs the engine's close report and its relogin with
        // the saved token, so the later chat reaches 7 again.
        ChatServer.dropConnection("rtm-relogin", 5, 7);
        js();
        RTMBridge.sendP2PMessageChat("7", "hi", "", "sent");
        JSONObject relogin = last("RTMModel.onReloginCompleted");
        assertEquals(7, relogin.getLong("uid"));
        assertTrue(relogin.getBoolean("successful"));
        assertEquals(1, relogin.getInt("reloginCount"));
        assertEquals("hi", last("RTMModel.onRecvChat").getString("stringMessage"));
    }

    private static String texts(JSONObject page) throws Exception {
        JSONArray messages = page.getJSONArray("messageArray");
        StringBuilder texts = new StringBuilder("[");
        for (int i = 0; i < messages.length(); i++) {
            // Joins each message's stringMessage, e.g. "[one, two]" for a two-message page.
            texts.append(i > 0 ? ", " : "").append(messages.getJSONObject(i).getString("stringMessage"));
        }
        return texts.append("]").toString();
    }
}
