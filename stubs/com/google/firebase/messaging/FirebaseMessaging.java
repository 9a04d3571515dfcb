/*
 * Stand-in for Firebase Cloud Messaging's client (the push service is not part of this project):
 * the registration token is made once per install and kept in the app's storage. When it is first
 * made, the app's FirebaseMessagingService subclass (the service whose intent filter has the
 * action com.google.firebase.MESSAGING_EVENT) is created as Android would create it (Robolectric
 * plays Android here) and told through onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
            if (token == null) {
                token = UUID.randomUUID().toString();
                storage.edit().putString("token", token).apply();
                Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
                    Class<? extends FirebaseMessagingService> type =
                            Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
                    ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(type).create();
                    service.get().onNewToken(token);
                    service.destroy();
                }
            }
            return token;
        });
    }
}
