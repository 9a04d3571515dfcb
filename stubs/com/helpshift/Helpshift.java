/*
 * Stand-in for the Helpshift SDK, the support service's client (the service is not part of this
 * project). install keeps the app's settings; showFAQs and showConversation open the SDK's screen,
 * HSMainActivity, with the config, language and user they were given; login keeps the user (one
 * without an id fails authentication); handlePush keeps each message the service pushed and
 * registerPushToken the device's token. requestUnreadMessageCount answers through the events
 * listener on the main thread: first with the cached count, then, when asked to fetch, with the
 * service's count (the messages pushed since the conversation was last shown), which it caches.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.helpshift.activities.HSMainActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Helpshift {

    private static final String TAG = "Helpshift";
    private static final List<Map<String, String>> pushes = new CopyOnWriteArrayList<>();

    private static Map<String, Object> settings;
    private static String language;
    private static HelpshiftEventsListener listener;
    private static Map<String, String> user;
    private static String pushToken;
    private static int pushesRead;
    private static int cachedCount;

    public static void install(Application application, String platformId, String domain, Map<String, Object> config)
            throws UnsupportedOSVersionException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOSVersionException("Android " + Build.VERSION.RELEASE + " is not supported");
        }
        settings = new HashMap<>(config);
        Log.i(TAG, "install " + platformId + " at " + domain + " for " + application.getPackageName() + " " + new JSONObject(config));
    }

    public static void setLanguage(String languageTag) {
        language = languageTag;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void login(Map<String, String> userData) {
        if (TextUtils.isEmpty(userData.get("userId"))) {
            Log.e(TAG, "login without a user id");
            final HelpshiftEventsListener to = listener;
            if (to != null) {
                new Handler(Looper.getMainLooper()).post(() -> to.onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason.USER_ID_MISSING));
            }
            return;
        }
        user = new HashMap<>(userData);
        Log.i(TAG, "login " + new JSONObject(user));
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show(activity, "FAQs", config);
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        if (show(activity, "Conversation", config)) {
            pushesRead = pushes.size();
        }
    }

    private static boolean show(Activity activity, String screen, Map<String, Object> config) {
        if (settings == null) {
            Log.e(TAG, screen + " not shown: the SDK is not installed");
            return false;
        }
        Intent intent = new Intent(activity, HSMainActivity.class)
                .putExtra("screen", screen)
                .putExtra("language", language)
                .putExtra("user", user != null ? new JSONObject(user).toString() : null)
                .putExtra("config", new JSONObject(config).toString())
                .putExtra("screenOrientation", (Integer) settings.getOrDefault("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        Log.i(TAG, "show " + screen + " in " + language + " for " + intent.getStringExtra("user") + " " + intent.getStringExtra("config"));
        activity.startActivity(intent);
        return true;
    }

    /**
     * The token is only kept and logged here, whereas the Helpshift SDK also registers it with its
     * service so that pushes can reach the device.
     */
    public static void registerPushToken(String token) {
        pushToken = token;
        Log.i(TAG, "push token " + token);
    }

    /**
     * Nothing is shown for the push here, whereas the Helpshift SDK shows a notification for the
     * message it is handed.
     */
    public static void handlePush(Map<String, String> data) {
        pushes.add(new HashMap<>(data));
        Log.i(TAG, "push " + new JSONObject(data));
    }

    public static void requestUnreadMessageCount(boolean fetchFromServer) {
        final HelpshiftEventsListener to = listener;
        final int unread = pushes.size() - pushesRead;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> unreadCount(to, cachedCount, true));
        if (fetchFromServer) {
            main.post(() -> {
                cachedCount = unread;
                unreadCount(to, unread, false);
            });
        }
    }

    private static void unreadCount(HelpshiftEventsListener to, int count, boolean fromCache) {
        Log.i(TAG, "unread messages " + count + (fromCache ? " (cache)" : " (server)"));
        if (to != null) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("count", count);
            metadata.put("fromCache", fromCache);
            to.onEventOccurred("receivedUnreadMessageCount", metadata);
        }
    }
}
