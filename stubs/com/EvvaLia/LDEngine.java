/*
 * Stand-in for the chat (RTM) engine: one user's connection to the in-process ChatServer of its
 * endpoint and project id. Requests and pushes travel through the app's main looper, so answers
 * arrive later, as from the network. When the server drops the connection the engine tells the
 * app and logs in again with the same token.
 */
package com.EvvaLia;

import android.app.Activity;
import android.os.Handler;

import com.EvvaLia.RTMLib.IRTMPushProcessor;
import com.EvvaLia.RTMLib.RTMStruct;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class LDEngine {

    public final RTMClient RTM = new RTMClient(this);
    final ChatServer server;
    final long uid;
    private final Handler network;
    private IBasePushProcessor basePushProcessor;
    private IRTMPushProcessor rtmPushProcessor;
    private LDInterface.IErrorRecorder errorRecorder;
    private String token;

    private LDEngine(ChatServer server, long uid, IBasePushProcessor processor, Activity activity) {
        this.server = server;
        this.uid = uid;
        this.basePushProcessor = processor;
        this.network = new Handler(activity.getMainLooper());
    }

    public static LDEngine CreateEngine(String endpoint, long pid, long uid, IBasePushProcessor processor, Activity activity) {
        return new LDEngine(ChatServer.of(endpoint, pid), uid, processor, activity);
    }

    public void setBasePushProcessor(IBasePushProcessor processor) {
        basePushProcessor = processor;
    }

    public void setRTMPushProcessor(IRTMPushProcessor processor) {
        rtmPushProcessor = processor;
    }

    public void setErrorRecoder(LDInterface.IErrorRecorder recorder) {
        errorRecorder = recorder;
    }

    public void login(String token, String lang, Map<String, String> attrs, long ts, LDInterface.IEmptyCallback callback) {
        request(() -> {
            server.login(this, token);
            this.token = token;
            return null;
        }, result -> callback.onSuccess(), callback::onError);
    }

    /** Sends a request to the server; the answer, or the server's refusal, comes back later. */
    <T> void request(Supplier<T> call, Consumer<T> onSuccess, Consumer<LiveDataStruct.LDAnswer> onError) {
        network.post(() -> {
            T result;
            try {
                result = call.get();
            } catch (ChatServer.Refused e) {
                errorRecorder.recordError(e.answer.getErrInfo());
                onError.accept(e.answer);
                return;
            }
            onSuccess.accept(result);
        });
    }

    void push(RTMStruct.RTMMessage msg, LiveDataStruct.ConversationType type) {
        network.post(() -> {
            if (msg.messageType == ChatServer.CHAT_TYPE) {
                rtmPushProcessor.pushChat(msg, type);
            } else {
                rtmPushProcessor.pushMessage(msg, type);
            }
        });
    }

    void kickout() {
        network.post(() -> basePushProcessor.kickout());
    }

    void connectionClosed() {
        network.post(() -> {
            basePushProcessor.rtmConnectClose(uid);
            if (basePushProcessor.reloginWillStart(uid, 1)) {
                request(() -> {
                    server.login(this, token);
                    return null;
                }, result -> basePushProcessor.reloginCompleted(uid, true, new LiveDataStruct.LDAnswer(0, ""), 1),
                        answer -> basePushProcessor.reloginCompleted(uid, false, answer, 1));
            }
        });
    }
}
