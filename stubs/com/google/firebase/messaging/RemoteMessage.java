/*
 * Stand-in for Firebase Cloud Messaging's message, read from the extras of the intent that the
 * host delivers (see FirebaseMessaging.deliver): "from" is the sender, "gcm.notification.title"
 * and "gcm.notification.body" make a notification message, and the other extras are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String TITLE = "gcm.notification.title";
    static final String BODY = "gcm.notification.body";

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Unlike Firebase, keys such as "collapse_key" or "google." ones stay in the data
            // here.
            if (!key.equals("from") && !key.startsWith("gcm.")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey(TITLE) || extras.containsKey(BODY) ? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
