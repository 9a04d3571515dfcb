/*
 * Stand-in for Amazon Device Messaging (ADM), the push service of Amazon devices and its client
 * library. Registering makes this install's registration id from its package and device, keeps
 * it, and hands it to the app's handler declared in the manifest (an ADMMessageHandlerJobBase)
 * on the main thread, as the service does once it has answered. deliver plays the service's part
 * for a message sent to this install: the message reaches that handler's onMessage.
 */
package com.amazon.device.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.UUID;

public class ADM {

    private static final String REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getRegistrationId() {
        return storage().getString(REGISTRATION_ID, null);
    }

    public void startRegister() {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String id = "amzn1.adm-registration.v3." + UUID.nameUUIDFromBytes((context.getPackageName() + "#" + device).getBytes());
        new Handler(Looper.getMainLooper()).post(() -> {
            storage().edit().putString(REGISTRATION_ID, id).apply();
            try {
                handler(context).onRegistered(context, id);
            } catch (Exception e) {
                Log.e("ADM", "registration not handed on", e);
            }
        });
    }

    /**
     * Delivers a message, {"title": ..., "message": ..., "campaign_id": ...} (its fields become the
     * intent's extras), to the app's handler.
     */
    public static void deliver(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        Intent intent = new Intent();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, json.getString(key));
        }
        Application app = RuntimeEnvironment.getApplication();
        handler(app).onMessage(app, intent);
    }

    /** The app's job handler declared in the manifest, created as Android creates a service. */
    private static ADMMessageHandlerJobBase handler(Context context) throws Exception {
        for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> type = Class.forName(service.name);
            if (ADMMessageHandlerJobBase.class.isAssignableFrom(type)) {
                return Robolectric.buildService(type.asSubclass(ADMMessageHandlerJobBase.class)).create().get();
            }
        }
        throw new IllegalStateException("no ADM message handler declared in the manifest");
    }

    private SharedPreferences storage() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
