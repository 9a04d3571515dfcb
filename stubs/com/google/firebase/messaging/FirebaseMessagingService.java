/*
 * Stand-in for Firebase Cloud Messaging's service base class: the app extends it to be told of a
 * new registration token (see FirebaseMessaging).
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

    public void onNewToken(String token) {
    }
}
