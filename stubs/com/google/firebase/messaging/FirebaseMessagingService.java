/*
 * Stand-in for Firebase Cloud Messaging's service base class: the app extends it to be told of a
 * new registration token (see FirebaseMessaging) and of the messages the host delivers. A message
 * comes as the intent that starts the service (see RemoteMessage) and reaches onMessageReceived
 * on a worker thread of the service, as with the real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Handlers may overlap here; Firebase runs them one at a time.
        new Thread(() -> {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
            stopSelf(startId);
        }, "Firebase-Messaging-Intent-Handle").start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
