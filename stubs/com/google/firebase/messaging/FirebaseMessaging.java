/*
 * Stand-in for Firebase Cloud Messaging's client (the push service is not part of this project):
 * the registration token is made once per install and kept in the app's storage. When it is first
 * made, the app's FirebaseMessagingService subclass (the service whose intent filter has the
 * action com.google.firebase.MESSAGING_EVENT) is created as Android would create it (Robolectric
 * plays Android here) and told through onNewToken. deliver plays the host's part for a message
 * sent to this install: it starts that service with the message.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Iterator;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences storage = app.getSharedPreferences("com.google.firebase.messaging", Application.MODE_PRIVATE);
            String token = storage.getString("token", null);
            // The stored token never changes, whereas real FCM may rotate it and call onNewToken
            // again.
            if (token == null) {
                token = UUID.randomUUID().toString();
                storage.edit().putString("token", token).apply();
                ServiceController<? extends FirebaseMessagingService> service = appService(null);
                if (service != null) {
                    service.get().onNewToken(token);
                    service.destroy();
                }
            }
            return token;
        });
    }

    /**
     * Delivers a message in FCM's JSON form, {"topic": ..., "data": {...}, "notification":
     * {"title": ..., "body": ...}} (each part optional), to the app's service.
     */
    public static void deliver(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        if (json.has("topic")) {
            intent.putExtra("from", "/topics/" + json.getString("topic"));
        }
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, data.getString(key));
            }
        }
        JSONObject notification = json.optJSONObject("notification");
        if (notification != null) {
            intent.putExtra(RemoteMessage.TITLE, notification.optString("title", null));
            intent.putExtra(RemoteMessage.BODY, notification.optString("body", null));
        }
        ServiceController<? extends FirebaseMessagingService> service = appService(intent);
        if (service == null) {
            throw new IllegalStateException("no FirebaseMessagingService in the manifest");
        }
        service.startCommand(0, 1);
    }

    /** The app's service, created; null when the manifest declares none. */
    private static ServiceController<? extends FirebaseMessagingService> appService(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
            Class<? extends FirebaseMessagingService> type =
                    Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
            return Robolectric.buildService(type, intent).create();
        }
        return null;
    }
}
