/*
 * Registers the device's ADM push token with a backend, reports push "open" events, and keeps a
 * persisted queue of campaign ids whose open events still need reporting. initialize loads the
 * queue and reads or requests the token. onUserLogin sends the token when one is held, and
 * setToken sends it when a user is held, so registration follows whichever of the two comes
 * second. On login, the head of the queue is reported. Each successful report made while a stored
 * user id exists removes the head, saves the queue and reports the next entry, so entries drain
 * one at a time.
 */
package com.caltanix.sdk.caffeine.adm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.messaging.ADM;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAdmHelper extends BaseCaffeineHelper implements Proguard {
    /**
     * Formats to "7.0.35.0.0"; only initialize logs it.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.35.0", 0);
    public static final String LOG_TAG = CGAdmHelper.class.getSimpleName();

    /**
     * Set by initialize when the ADM class loads; nothing here resets it to false.
     */
    public static boolean ADMLatestAvailable = false;

    /**
     * Default report endpoint. caffeinePushEventReport overwrites this static field whenever the
     * BI endpoint is non-empty, and the new value stays for later calls.
     */
    private static String API_PUSH_EVENT_HOOK = "https://logagent.example/log";

    /**
     * Latest registration id, taken from ADM in initialize or from setToken; stays null until
     * registration completes.
     */
    private String token;
    /**
     * User id from the last non-empty onUserLogin. setToken posts the token only when this is set.
     */
    private String user;

    private static final String CUSTOM_IDS = "AdmCustomIds";
    /**
     * Campaign ids whose open event is still unreported, oldest at the head. Access is guarded by
     * synchronizing on the deque itself, and the deque is written to storage after each add or
     * removal.
     */
    private Deque<String> customQueue;

    private static final String SALT = "YOUR_SALT_HERE";

    /**
     * Created at class load, so every caller shares one token, user and queue.
     */
    private static final CGAdmHelper instance = new CGAdmHelper();

    public static CGAdmHelper getInstance() {
        return instance;
    }

    /**
     * Fires a GET on an AsyncTask off the calling thread and only logs the body or the error;
     * callers get no result back. Zero timeouts make the connect and the read wait without limit.
     */
    private void sendHttpRequest(String myUrl) {
        Log.i(LOG_TAG, "Sending http request " + myUrl);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(myUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(0);
                    conn.setReadTimeout(0);
                    conn.connect();

                    // Reading the returned content from the server.
                    StringBuilder buf = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // readLine strips line endings, so each line gets its newline back before
                        // logging.
                        buf.append(line + "\n");
                    }
                    in.close();
                    Log.i(LOG_TAG, buf.toString());

                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                } catch (ProtocolException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                } finally {
                    if (conn != null) {
                        // Runs on success and on every caught failure, so the connection is always
                        // released.
                        conn.disconnect();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the registration fields, signs them, and posts them as JSON through Volley. The
     * method returns before the response arrives. The outcome is traced as a registerPushToken
     * event and passed to the push listener captured before the request. It needs a current user
     * from ContextConstantUtils; a null one throws here.
     */
    private void sendRegistrationTokenToCaffeine(final String token) {
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        Bundle bundle = new Bundle();
        bundle.putString("game_id", ContextConstantUtils.getGameId());
        bundle.putString("funplus_id", userInfo.getUid());
        // game_user_id and timezone are added only when present, so the set of signed fields
        // varies between calls.
        if (userInfo.getGameUserId() != null) {
            bundle.putString("game_user_id", userInfo.getGameUserId());
        }
        bundle.putString("push_type", pushType());
        bundle.putString("os_type", "Android");
        bundle.putString("os_version", DeviceUtils.getOsVersion());
        bundle.putString("device_info", DeviceUtils.getDeviceName());
        bundle.putString("lang", RuntimeConstantsUtils.getLanguageCode());
        bundle.putString("push_token", token);
        bundle.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextConstantUtils.getCurrentActivity())));
        String timeZone = DeviceUtils.getCurrentTimeZone();
        if (timeZone != null) {
            bundle.putString("timezone", timeZone);
        }

        // Signature input: values in key-name order joined with "#", then "#" plus SALT, hashed
        // with MD5. For fields game_id=g1 and lang=en only, the input is "g1#en#" followed by
        // SALT. The values are collected before s is stored, so s is not part of its own input.
        List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(bundle.getString(key));
        }
        bundle.putString("s", DeviceUtils.md5(TextUtils.join("#", values) + "#" + SALT));

        JSONObject params = new JSONObject();

        try {
            // Every bundle entry, s included, becomes a string field of the request body.
            for (String key :
                    bundle.keySet()) {
                params.put(key, bundle.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String registerUrl = CGCaffeine.getInstance().getRegisterUrl();

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("ADM" +
                        " SendRegistrationTokenToCaffeine" +
                        " registerUrl = " + registerUrl +
                        " params = " + bundle.toString())
                .build());

        // Shared by both callbacks; each one adds its own status flag before tracing.
        final JsonObject pushInfo = new JsonObject();
        pushInfo.addProperty("push_token", token);
        pushInfo.addProperty("funplus_id", userInfo.getUid());
        final CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();

        NetworkUtils.add(new JsonObjectRequest(registerUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pushInfo.addProperty("status", true);
                        RumTraceNormalEvent event = new RumTraceNormalEvent("registerPushToken", pushInfo);
                        event.trace();

                        VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + pushInfo.toString(), 1);
                        if (listener != null) {
                            listener.onPushRegisterReady(true, token);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                pushInfo.addProperty("status", false);
                RumTraceNormalEvent event = new RumTraceNormalEvent("registerPushToken", pushInfo);
                event.trace();

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                        .logs("ADM" + " Failed to send registration token to server")
                        .build());

                VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + pushInfo.toString(), 1);
                // A failed registration triggers a connectivity recheck of the caffeine module's
                // domain; the token is not resent from here.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGBaseLogBean.CAFFEINE_MODULE);
                if (listener != null) {
                    listener.onPushRegisterReady(false, token);
                }
            }
        }));
    }


    /**
     * Builds one event record, signs the request URL, and posts it. The app, user and server ids
     * come from values cached in local storage rather than from the live session. data must be
     * non-null; it is read inside the try, so a null map ends in the catch and nothing is sent.
     */
    public void caffeinePushEventReport(final BiSingleEventName event, Map<String, Object> data) {
        final Context context = ContextConstantUtils.getCurrentContext();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e)
                .logs(String.format("caffeinePushEventReport %s", event.name()))
                .build());

        try {
            // Milliseconds since the epoch as a decimal string. The same value goes into the body,
            // the URL and the signature.
            String ts = System.currentTimeMillis() + "";
            JSONObject file = new JSONObject();

            file.put("data_version", "2.0");

            String campaignId = (String) data.get("campaign_id");
            final String userId;
            String recentGameId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_GAMEID", null);
            String biAppKey = LocalStorageUtils.retrieve(context, "bi_app_key", null);
            // app_id prefers a non-empty bi_app_key, then a non-empty stored game id, else
            // never_install. Example: with bi_app_key null and a stored game id of g7, the result
            // is g7.
            if ((biAppKey == null || biAppKey.length() == 0) &&
                    (recentGameId == null || recentGameId.length() == 0)
            ) {
                recentGameId = "never_install";
            } else if ((biAppKey != null && biAppKey.length() > 0)) {
                recentGameId = biAppKey;
            }
            file.put("app_id", recentGameId);

            file.put("ts", ts);

            file.put("event", event.name());

            // The success callback reads userId, which is why it is final. A success advances the
            // queue only when a stored user id exists.
            userId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
            if (userId != null) {
                file.put("user_id", userId);
            } else {
                file.put("user_id", "never_login");
            }

            JSONObject properties = new JSONObject();
            properties.put("os", pushType());
            if (campaignId != null) {
                properties.put("campaign_id", campaignId);
            }
            String serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            properties.put("gameserver_id", serverId == null ?  "never_update_user_info" : serverId);
            if (data.containsKey("app_focus")) {
                // When app_focus is present it must be a Boolean. Any other type or a null throws,
                // the outer catch swallows it, and no request is made.
                properties.put("app_focus", (boolean) data.get("app_focus"));
            }
            // Fixed values: this path never reports a failed push.
            properties.put("push_status", "ok");
            properties.put("fail_reason", "none");
            file.put("properties", properties);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("caffeinePushEvent = " + file.toString())
                    .build());

            String tag = event.getTag();
            String signature = EncryptionUtils.makeSignature(tag, ts, event.getKey());

            String endpoint = CGBi.getInstance().getEndpoint();
            if (!TextUtils.isEmpty(endpoint)) {
                // Overwrites the shared static endpoint, so later calls keep using the BI endpoint
                // even if it becomes empty again.
                API_PUSH_EVENT_HOOK = endpoint;
            }

            // The URL declares num=1, and the body carries exactly one event object.
            String url = API_PUSH_EVENT_HOOK + "?tag=" + tag + "&timestamp=" + ts + "&num=1" +
                    "&signature=" + signature;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("caffeine adm events flushed, request url = " + url + " message = : " + file.toString())
                    .build());

            NetworkUtils.add(new CGStringRequest(url, file.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (userId != null) {
                                // This callback drives the queue drain: it removes the head that
                                // sendCustomQueueFirst reported and then sends the next entry.
                                sendCustomQueueNext(context);
                            }

                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                                    .logs("caffeine adm events flushed, request: " + response)
                                    .build());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // 打印当前环境下biagent域名的连通性
                    CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGBaseLogBean.BI_MODULE);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                            .logs("caffeine adm events flushed, error: " + error.toString())
                            .build());
                }
            }));
        } catch (Exception exception) {
            // A JSON error, a missing value or a bad app_focus type ends here without sending
            // anything.
            exception.printStackTrace();
        }
    }

    /**
     * When the file exists, each call reloads it and replaces the field with the deque read from
     * storage. Only when there is no file does it start a new empty LinkedBlockingDeque. The
     * stored object is cast to Deque<String> without a check.
     */
    synchronized public Deque<String> getCustomQueue(@NonNull Context context) {
        if (context.getFileStreamPath(CUSTOM_IDS).exists()) {
            try {
                customQueue = (Deque<String>) ObjectStorageUtils.readState(context, CUSTOM_IDS);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            customQueue = new LinkedBlockingDeque<>();
        }
        // An unreadable queue file leaves a fresh queue.
        if (customQueue == null) {
            customQueue = new LinkedBlockingDeque<>();
        }

        return customQueue;
    }

    @Override
    public void initialize(JSONObject paramsJson) {
        // The persisted queue is loaded first so that a later onUserLogin can report pending
        // entries. A null current activity throws from getCustomQueue before anything else runs.
        Activity activity = ContextConstantUtils.getCurrentActivity();

        getCustomQueue(activity);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        try {
            // This only checks that the ADM class is present. If it is absent, the miss is logged
            // and execution still reaches the block below, where the same absence is caught.
            Class.forName("com.amazon.device.messaging.ADM");
            ADMLatestAvailable = true;
        } catch (ClassNotFoundException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("ADM" + " don't support job handler")
                    .build());
        }

        try {
            ADM adm = new ADM(ContextConstantUtils.getCurrentActivity());
            token = adm.getRegistrationId();

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("ADM" + " obtain token: " + token)
                    .build());
            // A null id means the device is not yet registered. startRegister requests one, and
            // helperInitialized stays false until setToken receives a non-null token.
            if (token == null) {
                adm.startRegister();
            } else {
                helperInitialized = true;
            }
        } catch (Exception | NoClassDefFoundError e) { // a device without the messaging library
            // The failure is reported as a rum-type log tagged caffeine-adm-init-callback; token
            // keeps whatever value it had.
            e.printStackTrace();

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("initialize")
                    .eTag("caffeine-adm-init-callback")
                    .logs("adm fail")
                    .build());
        }
    }

    @Override
    public void onUserLogin(String userId) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("ADM" + " onUserLogin:" + userId)
                .build());

        // An empty id returns before anything is sent, and user keeps its previous value.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // The queue head is reported before the token is registered. That report uses the ids
        // cached in local storage, not userId.
        sendCustomQueueFirst();

        user = userId;
        if (!TextUtils.isEmpty(token)) {
            sendRegistrationTokenToCaffeine(token);
        }
    }

    /**
     * Reports an open event with app_focus false for the head without removing it; removal waits
     * for server success in sendCustomQueueNext. Does nothing if no queue has been loaded yet.
     */
    public void sendCustomQueueFirst() {
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    String first = customQueue.peek();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("campaign_id", first);
                    data.put("app_focus", false);
                    caffeinePushEventReport(BiSingleEventName.open, data);
                }
            }
        }
    }

    /**
     * Removes the head, saves the shortened queue, then reports the new head. The chain through
     * the request callback stops when the queue is empty. A failed save is printed and the next
     * report still goes out. Calling sendCustomQueueFirst while holding the lock works because
     * Java monitors are reentrant.
     */
    public void sendCustomQueueNext(@NonNull Context context) {
        if (customQueue != null) {
            synchronized (customQueue) {
                if (!customQueue.isEmpty()) {
                    customQueue.removeFirst();

                    try {
                        ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sendCustomQueueFirst();
                }
            }
        }
    }

    /**
     * Appends the registration id to a fixed register URL and hands it to sendHttpRequest, whose
     * response is only logged.
     */
    public void sendRegistrationTokenToHost(String registration) {
        Log.i(LOG_TAG, "Sending registration id to 3rd party server " + registration);

        String url = "http://192.168.1.7:80";
        Log.i(LOG_TAG, url);
        String myUrl = "http://192.168.1.7:80/register?device=" + registration;

        sendHttpRequest(myUrl);
    }

    /**
     * Stores the token, and a non-null token marks the helper initialized. If a user has already
     * logged in, the token is registered at once; otherwise onUserLogin registers it later.
     */
    public void setToken(String registrationToken) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("ADM" + " setToken:" + registrationToken)
                .build());

        token = registrationToken;
        if (token != null) {
            helperInitialized = true;
        }
        if (!TextUtils.isEmpty(user)) {
            sendRegistrationTokenToCaffeine(token);
        }
    }

    /**
     * Appends a campaign id to the tail, duplicates included, and rewrites the whole queue to
     * storage while holding the deque's lock. If nothing has loaded the queue yet, it is loaded
     * from storage first.
     */
    public void writeCustomQueue(Context context, String campaignId) {
        if (customQueue == null) {
            customQueue = getCustomQueue(context);
        }

        if (customQueue != null) {
            synchronized (customQueue) {
                customQueue.add(campaignId);

                try {
                    ObjectStorageUtils.writeState(customQueue, context, CUSTOM_IDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The push service this helper registers and reports for. */
    protected String pushType() {
        return "adm";
    }
}
