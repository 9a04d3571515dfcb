package org.cocos2dx.javascript.rtm;

import android.content.Context;
import android.util.Log;

import com.EvvaLia.IBasePushProcessor;
import com.EvvaLia.LDEngine;
import com.EvvaLia.LDInterface;
import com.EvvaLia.LiveDataStruct;
import com.EvvaLia.RTMLib.IRTMPushProcessor;
import com.EvvaLia.RTMLib.RTMStruct;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTMBridge {
    static LDEngine ldEngine;
    private static String LOG_TAG = "RTMBridge";

    public static AppActivity App;
    private static IBasePushProcessor iBasePushProcessor = new IBasePushProcessor() {

        @Override
        public void rtmConnectClose(long uid) {
            Log.d(LOG_TAG, String.format("链接已断开:%d", uid));
        }

        @Override
        public boolean reloginWillStart(long uid, int reloginCount) {
            Log.d(LOG_TAG, String.format("开始重连第:%d次", reloginCount));
            return true;
        }

        @Override
        public void reloginCompleted(long uid, boolean successful, LiveDataStruct.LDAnswer answer, int reloginCount) {
            Log.d(LOG_TAG, String.format("重连结束 结果:%s  重连次数%d", answer.getErrInfo(), reloginCount));
            JSONObject jsonObj;
            String message = "{}";
            try {
                jsonObj = new JSONObject();
                jsonObj.put("uid", uid);
                jsonObj.put("successful", successful);
                jsonObj.put("errorCode", answer.errorCode);
                jsonObj.put("errorMsg", answer.errorMsg);
                jsonObj.put("reloginCount", reloginCount);
                message = jsonObj.toString();
                Log.d(LOG_TAG, String.format("reloginCompleted:%s", message));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs even when the JSON build failed, in which case it passes the "{}"
            // fallback.
            callJS(String.format("RTMModel.onReloginCompleted(%s)", message));
        }

        @Override
        public void kickout() {
            Log.d(LOG_TAG, String.format("被服务器踢下线"));
        }


    };

    private static IRTMPushProcessor iRTMPushProcessor = new IRTMPushProcessor() {
        @Override
        public void pushChat(RTMStruct.RTMMessage msg, LiveDataStruct.ConversationType type) {
            if (type == LiveDataStruct.ConversationType.P2P) {
                callJS(String.format("RTMModel.onRecvChat(%s)", messageToJSONObject(msg)));
            } else if (type == LiveDataStruct.ConversationType.GROUP) {
                callJS(String.format("RTMModel.onRecvGroupChat(%s)", messageToJSONObject(msg)));
            }
            Log.d(LOG_TAG, String.format("pushChat type:%s info:%s", transConversationType(type), msg.getInfo()));
        }

        // This uses the same routing as pushChat, but calls the Message handlers instead of the
        // Chat handlers.
        @Override
        public void pushMessage(RTMStruct.RTMMessage msg, LiveDataStruct.ConversationType type) {
            if(type == LiveDataStruct.ConversationType.P2P){
                callJS(String.format("RTMModel.onRecvMessage(%s)", messageToJSONObject(msg)));
            }else if(type == LiveDataStruct.ConversationType.GROUP){
                callJS(String.format("RTMModel.onRecvGroupMessage(%s)", messageToJSONObject(msg)));
            }
            Log.d(LOG_TAG, String.format("pushMessage type:%s info:%s", transConversationType(type), msg.getInfo()));
        }

        @Override
        public void kickoutRoom(long roomId) {

        }

    };

    public static void init(AppActivity app) {
        App = app;
    }

    /**
     * This delegates to the two-argument form with no answer attached.
     */
    void outputMsg(String s) {

        outputMsg(s, null);
    }

    /**
     * Must run after init(app), since both the engine and the error recorder receive App. appid
     * and uid must be decimal strings: Long.valueOf throws NumberFormatException otherwise, and
     * ldEngine stays unassigned. Every other static entry point dereferences ldEngine, so all of
     * them need this to have run first.
     */
    public static void initRtmClient(String endpoint, String appid, String uid) {
        Log.d(LOG_TAG, String.format("loginRTMClient endpoint:%s projectId:%s userId:%s", endpoint, appid, uid));
        // An empty processor is passed to CreateEngine here, and the real one is set on the next
        // line. Keep the setters after creation, because they act on the returned engine.
        ldEngine = LDEngine.CreateEngine(endpoint, Long.valueOf(appid), Long.valueOf(uid), new IBasePushProcessor() {
        }, App);
        ldEngine.setBasePushProcessor(iBasePushProcessor);
        ldEngine.setRTMPushProcessor(iRTMPushProcessor);
        //诊断
        MyErrorRecorder.init(App);
        ldEngine.setErrorRecoder(new MyErrorRecorder());
    }
    /**
     * The callback receives two ints: (1,0) on success and (0,1) on failure. The failure details
     * are only logged, not sent to JS.
     */
    public static void loginRTMClient(String token, String callFunc) {
        Log.d(LOG_TAG, String.format("loginRTMClient"));
        ldEngine.login(token, "en", null, 0, new LDInterface.IEmptyCallback() {
            @Override
            public void onSuccess() {
                callJS(String.format("%s(%d,%d)", callFunc, 1, 0));
                Log.d(LOG_TAG, String.format("loginRTMClient onSuccess"));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                callJS(String.format("%s(%d,%d)", callFunc, 0, 1));
                String message = ldAnswerToJSONObject(answer);
                Log.d(LOG_TAG, String.format("loginRTMClient onError:%s", message));

            }
        });
    }

    /**
     * The JS callback receives 1 on success and 0 on any error. No error detail is passed.
     */
    public static void addDevice(String token, String callFunc){
        ldEngine.RTM.addDevice(token, new LDInterface.IEmptyCallback() {
            @Override
            public void onSuccess() {
                callJS(String.format("%s(%d)", callFunc, 1));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                callJS(String.format("%s(%d)", callFunc, 0));
            }
        });
    }

    public static void removeDevice(String token, String callFunc){
        ldEngine.RTM.removeDevice(token, new LDInterface.IEmptyCallback() {
            @Override
            public void onSuccess() {
                callJS(String.format("%s(%d)", callFunc, 1));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                callJS(String.format("%s(%d)", callFunc, 0));
            }
        });
    }

    /**
     * Only P2P conversations are requested. The result reaches JS as {"p2pArray":[targetId,...]},
     * and errors arrive as {"error":{...}}.
     */
    public static void getAllSessions(String callFunc){
        ldEngine.RTM.getAllConversation(0,null, LiveDataStruct.ConversationType.P2P, new LDInterface.ICallback<List<RTMStruct.RTMConversationInfo>>() {
            @Override
            public void onSuccess(List<RTMStruct.RTMConversationInfo> list) {
                String message = conversationInfosToJSONObject(LiveDataStruct.ConversationType.P2P, list);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("getAllSessions onError:%s", message));
            }
        });

    }

    /**
     * The numeric arguments arrive as strings so that 64-bit ids and millisecond times survive the
     * JS bridge. Each must parse with Long.valueOf, or the call throws before any request is made.
     */
    public static void getP2PHistoryChat(String targetUid, boolean isAsc, int limit, String beginMsec, String endMsec, String lastCurid, String callFunc){
        ldEngine.RTM.getHistoryChat(Long.valueOf(targetUid), LiveDataStruct.ConversationType.P2P, isAsc, limit, Long.valueOf(beginMsec), Long.valueOf(endMsec), Long.valueOf(lastCurid), new LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult>()
        {
            @Override
            public void onSuccess(RTMStruct.RTMHistoryMessageResult result)
            {
                String message = historyMessageResultToJSONObject(result);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("getP2PHistoryChat onError:%s", message));
            }
        });
    }
    public static void sendP2PMessageChat(String targetId, String stringMessage, String attributes, String callFunc){
        ldEngine.RTM.sendChatMessage(Long.valueOf(targetId),LiveDataStruct.ConversationType.P2P, stringMessage, attributes, new LDInterface.ISendMsgCallback() {
            @Override
            public void onSuccess(long timestamp, long messageId, String clientId) {
                String message = messageResultToJSONObject(timestamp, messageId, clientId);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("sendP2PMessageChat onError:%s", message));
            }
        });

    }

    public static void sendGroupMessageChat(String groupId, String stringMessage, String attributes, String callFunc){
        ldEngine.RTM.sendChatMessage(Long.valueOf(groupId),LiveDataStruct.ConversationType.GROUP, stringMessage, attributes, new LDInterface.ISendMsgCallback() {
            @Override
            public void onSuccess(long timestamp, long messageId, String clientId) {
                String message = messageResultToJSONObject(timestamp, messageId, clientId);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("sendGroupMessageChat onError:%s", message));
            }
        });
    }

    /**
     * targetIds is parsed as one Long, not as a list. types must be a JSON array text such as
     * "[30,31]".
     */
    public static void getAllUnreadConversation(String targetIds, String types, String callFunc){
        ldEngine.RTM.getAllUnreadConversation(false, Long.valueOf(targetIds), mtypeStringToArray(types),  new LDInterface.ICallback<RTMStruct.RTMUnreadConversationInfo>() {
            @Override
            public void onSuccess(RTMStruct.RTMUnreadConversationInfo unreadmsgBox) {
                String message = unreadConversationInfoToJSONObject(unreadmsgBox);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("getAllUnreadConversation onSuccess:%s", message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("getAllSessions onError:%s", message));
            }
        });
    }

    /**
     * types is converted with mtypeStringToArray. Malformed text therefore sends an empty or
     * truncated type filter rather than failing.
     */
    public static void getGroupHistoryMessage(String targetId, boolean isAsc, int limit, String beginMsec, String endMsec, String lastCurid, String types, String callFunc){
        List<Integer> mtypes = mtypeStringToArray(types);
        ldEngine.RTM.getHistoryBasicMessage(Long.valueOf(targetId), LiveDataStruct.ConversationType.GROUP, isAsc, limit, Long.valueOf(beginMsec), Long.valueOf(endMsec), Long.valueOf(lastCurid), mtypes, new LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult>()
        {
            @Override
            public void onSuccess(RTMStruct.RTMHistoryMessageResult result)
            {
                String message = historyMessageResultToJSONObject(result);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("getGroupHistoryMessage onError:%s", message));
            }
        });
    }

    /**
     * mtype is passed straight through as the basic message type. The JS callback receives either
     * the send result or an {"error":...} object.
     */
    public static void sendGroupMessage(String targetId, int mtype, String stringMessage, String attributes, String callFunc){
        ldEngine.RTM.sendBasicMessage(Long.valueOf(targetId), LiveDataStruct.ConversationType.GROUP, mtype, stringMessage, attributes, new LDInterface.ISendMsgCallback() {
            @Override
            public void onSuccess(long timestamp, long messageId, String clientId) {
                String message = messageResultToJSONObject(timestamp, messageId, clientId);
                callJS(String.format("%s(%s)", callFunc, message));
            }

            @Override
            public void onError(LiveDataStruct.LDAnswer answer) {
                String message = ldAnswerToJSONObject(answer);
                callJS(String.format("%s(%s)", callFunc, message));
                Log.d(LOG_TAG, String.format("sendGroupMessage onError:%s", message));
            }
        });
    }

    Utils utils = Utils.INSTANCE;
    long toUid = 999;
    long groupId = 200;
    long roomId = 200;
    String sendMsg = "hello 你好";
    String userattrs = "我的消息";
    int baseType = 88;

    /**
     * The argument 88 is only an initial capacity, so this list starts empty. Case 4 of
     * conversitationtest passes it as-is.
     */
    List<Integer> mtypes = new ArrayList<>(baseType);

    /**
     * This is read once, when the instance is constructed. A later change to AppActivity.App is
     * not seen here.
     */
    Context mycontext = AppActivity.App;

    /**
     * Double-brace initialisation creates an anonymous subclass. This works only because toUid is
     * declared above and already holds 999 when add runs. Moving the field below would add 0.
     */
    ArrayList<Long> testUids = new ArrayList<Long>()
    {
        {
            add(toUid);
        }
    };
    /**
     * As above, this depends on groupId being initialised first, giving a list holding 200.
     */
    List<Long> groupids = new ArrayList<Long>()
    {
        {
            add(groupId);
        }
    };
    /**
     * The output has the shape {"groupUnread":[{targetId,unreadNum}],"p2pUnread":[...]}. It
     * returns "" if any put throws.
     */
    private static String unreadConversationInfoToJSONObject(RTMStruct.RTMUnreadConversationInfo unreadmsgBox){
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();

            JSONArray groupUnreadArray = new JSONArray();
            for (RTMStruct.RTMConversationInfo groupInfo : unreadmsgBox.groupUnread) {
                JSONObject groupObj = new JSONObject();
                groupObj.put("targetId", groupInfo.targetId);
                groupObj.put("unreadNum", groupInfo.unreadNum);

                groupUnreadArray.put(groupObj);
            }

            jsonObj.put("groupUnread", groupUnreadArray);

            JSONArray p2pUnreadArray = new JSONArray();
            for (RTMStruct.RTMConversationInfo p2pInfo : unreadmsgBox.p2pUnread) {
                JSONObject p2pObj = new JSONObject();
                p2pObj.put("targetId", p2pInfo.targetId);
                p2pObj.put("unreadNum", p2pInfo.unreadNum);

                p2pUnreadArray.put(p2pObj);
            }
            jsonObj.put("p2pUnread", p2pUnreadArray );
            message = jsonObj.toString();
            Log.d(LOG_TAG, String.format("unreadConversationInfoToJSONObject:%s", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Only target ids are kept; unread counts are dropped. The key depends on type: "p2pArray" or
     * "groupArray". For any other type, the result is "{}".
     */
    private static String conversationInfosToJSONObject(LiveDataStruct.ConversationType type, List <RTMStruct.RTMConversationInfo> convoinfos){
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (RTMStruct.RTMConversationInfo convosinfo : convoinfos) {

                jsonArray.put(convosinfo.targetId);
            }
            if(type == LiveDataStruct.ConversationType.P2P){
                jsonObj.put("p2pArray", jsonArray );
            }else if(type == LiveDataStruct.ConversationType.GROUP){
                jsonObj.put("groupArray", jsonArray );
            }

            message = jsonObj.toString();
            Log.d(LOG_TAG, String.format("conversationInfosToJSONObject:%s", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The clientId is stored under the key "msg". JS reads it by that name.
     */
    private static String messageResultToJSONObject(long mtime, long messageId, String clientId){
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("mtime", mtime);
            jsonObj.put("messageId", messageId);
            jsonObj.put("msg", clientId );
            message = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The target id is emitted as "toId" for both P2P and group messages.
     */
    private static String messageToJSONObject(RTMStruct.RTMMessage msg){

        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("fromUid", msg.fromUid);
            jsonObj.put("toId", msg.targetId);
            jsonObj.put("messageType", msg.messageType);
            jsonObj.put("messageId", msg.messageId);
            jsonObj.put("stringMessage", msg.stringMessage );
            jsonObj.put("attrs", msg.attrs );
            jsonObj.put("modifiedTime", msg.modifiedTime );
            message = jsonObj.toString();
            Log.d(LOG_TAG, String.format("messageToJSONObject:%s", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The cursor fields are "begin", "end" and "lastid". They are exposed so JS can pass them back
     * as beginMsec, endMsec and lastCurid for the next page.
     */
    private static String historyMessageResultToJSONObject(RTMStruct.RTMHistoryMessageResult result) {
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("begin", result.beginMsec );
            jsonObj.put("end", result.endMsec );
            jsonObj.put("lastid", result.lastId );
            JSONArray jsonArray = new JSONArray();

            for (RTMStruct.RTMHistoryMessage entity : result.messages) {
                JSONObject newObj = new JSONObject();
                newObj.put("fromUid", entity.fromUid );
                newObj.put("toId", entity.targetId );
                newObj.put("messageType", entity.messageType );
                newObj.put("messageId", entity.messageId );
                newObj.put("stringMessage", entity.stringMessage );
                newObj.put("attrs", entity.attrs );
                newObj.put("modifiedTime", entity.modifiedTime );
                newObj.put("cursorId", entity.cursorId );
                jsonArray.put(newObj);
            }
            jsonObj.put("messageArray", jsonArray );
            message = jsonObj.toString();
            Log.d(LOG_TAG, String.format("historyMessageResultToJSONObject:%s", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
    /**
     * Every error handed to JS is wrapped as {"error":{"code":...,"ex":...}}. JS tells failures
     * from results by the presence of "error".
     */
    private static String ldAnswerToJSONObject(LiveDataStruct.LDAnswer answer){
        JSONObject jsonObj;
        String message = "";
        try {
            jsonObj = new JSONObject();
            JSONObject errorObj = new JSONObject();
            errorObj.put("code", answer.errorCode);
            errorObj.put("ex", answer.errorMsg);
            jsonObj.put("error", errorObj );
            message = jsonObj.toString();
            Log.d(LOG_TAG, String.format("ldAnswerToJSONObject:%s", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The input must be a JSON array of integers. On a parse error this returns an empty list. If
     * an element is not an int, it returns the elements read before it; for example,
     * "[30,\"x\",31]" gives [30].
     */
    private static List<Integer> mtypeStringToArray(String types){
        List<Integer> mtypes = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(types);
            for (int i = 0; i < jsonArray.length(); i++) {
                mtypes.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return mtypes;
    }
    /**
     * This is a diagnostic path that reports through outputMsg and addLog. viewid 0 lists P2P
     * conversations, 1 lists groups, 3 fetches 10 P2P history entries, and 4 fetches 10 group
     * entries. Any other value, including 2, does nothing.
     */
    void conversitationtest(int viewid) {
        // This guard is needed because ldEngine is static and set only by initRtmClient.
        if(ldEngine == null)
        {
            Utils.alertDialog(AppActivity.App, "请先登录");
            return;
        }

        List<Integer> mtpyes = new ArrayList<>();
        mtpyes.add(30);
        mtpyes.add(31);
        mtpyes.add(32);
        switch (viewid) {
            case 0:
                ldEngine.RTM.getAllConversation(0, null, LiveDataStruct.ConversationType.P2P, new LDInterface.ICallback<List<RTMStruct.RTMConversationInfo>>() {
                    @Override
                    public void onSuccess(List<RTMStruct.RTMConversationInfo> result) {
                        String output = "";
                        for (RTMStruct.RTMConversationInfo convoinfo : result) {
                            String info = "uid:"+ convoinfo.targetId + " 未读条数:"+ convoinfo.unreadNum + " lastmsg:"+ convoinfo.lastHistortMessage.getInfo() + "\n";
                            output += info;
                        }
                        outputMsg("getConversation P2P" + output );
                    }

                    @Override
                    public void onError(LiveDataStruct.LDAnswer answer) {
                        outputMsg("getConversation P2P" , answer);
                    }
                });
                break;
            case 1:
                ldEngine.RTM.getAllConversation(0, null, LiveDataStruct.ConversationType.GROUP, new LDInterface.ICallback<List<RTMStruct.RTMConversationInfo>>() {
                    @Override
                    public void onSuccess(List<RTMStruct.RTMConversationInfo> result) {
                        String output = "";
                        for (RTMStruct.RTMConversationInfo convoinfo : result) {
                            String info = "uid:"+ convoinfo.targetId + " 未读条数:"+ convoinfo.unreadNum + " lastmsg:"+ convoinfo.lastHistortMessage.getInfo() + "\n";
                            output += info;
                        }

                        outputMsg("getConversation GROUP" + output );

                    }

                    @Override
                    public void onError(LiveDataStruct.LDAnswer answer) {
                        outputMsg("getConversation GROUP" , answer);
                    }
                });
                break;

            case 3:
                // Zero begin, end and cursor values ask for history from the start, ascending, ten
                // at a time.
                ldEngine.RTM.getHistoryChat(toUid, LiveDataStruct.ConversationType.P2P, true, 10, 0, 0, 0, new LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult>()
                {
                    @Override
                    public void onSuccess(RTMStruct.RTMHistoryMessageResult result)
                    {

                        outputMsg("getHistoryChatMessage count:" +result.count + " beginMsec:"+result.beginMsec + " endMsec:"+result.endMsec + " lastcurid:"+ result.lastId);
                        for (RTMStruct.RTMHistoryMessage entity : result.messages) {
                            addLog(entity.getInfo());
                        }
                    }

                    @Override
                    public void onError(LiveDataStruct.LDAnswer answer) {
                        outputMsg("getHistoryChatMessage", answer);
                    }
                });
                break;
            case 4:
                // This passes the field mtypes (empty), not the local list built above.
                ldEngine.RTM.getHistoryBasicMessage(groupId, LiveDataStruct.ConversationType.GROUP, true, 10, 0, 0, 0,mtypes, new LDInterface.ICallback<RTMStruct.RTMHistoryMessageResult>()
                {
                    @Override
                    public void onSuccess(RTMStruct.RTMHistoryMessageResult result)
                    {

                        outputMsg("getHistoryChatMessage count:" +result.count + " beginMsec:"+result.beginMsec + " endMsec:"+result.endMsec + " lastcurid:"+ result.lastId);
                        for (RTMStruct.RTMMessage entity : result.messages) {
                            addLog(entity.getInfo());
                        }
                    }

                    @Override
                    public void onError(LiveDataStruct.LDAnswer answer) {
                        outputMsg("getHistoryBasicMessage", answer);
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Every call into JavaScript is posted to the GL thread through the activity, because the
     * script engine is driven from that thread. Callers build the code with String.format and
     * insert the JSON text raw as a literal argument. If a JSON helper failed and returned "", the
     * call becomes "callFunc()" with no argument, so the JS side must tolerate undefined.
     */
    private static void callJS(String code) {
        App.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });

    }

    /**
     * Any type other than P2P, GROUP or ROOM maps to "". This is used only in log text.
     */
    private static String transConversationType(LiveDataStruct.ConversationType type) {
        if (type == LiveDataStruct.ConversationType.P2P) {
            return "P2P";
        }
        if (type == LiveDataStruct.ConversationType.GROUP) {
            return "GROUP";
        }
        if (type == LiveDataStruct.ConversationType.ROOM) {
            return "ROOM";
        }
        return "";
    }

    private void outputMsg(String msg, LiveDataStruct.LDAnswer answer) {
    }

    void addLog(String msg) {
    }


}
