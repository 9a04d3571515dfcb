/*
 * Stand-in for Amazon Device Messaging (ADM), the push service of Amazon devices and its client
 * library. Registering makes this install's registration id from its package and device, keeps
 * it, and hands it to the app's handler declared in the manifest (an ADMMessageHandlerJobBase)
 * on the main thread, as the service does once it has answered.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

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
                for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                    Class<?> type = Class.forName(service.name);
                    if (ADMMessageHandlerJobBase.class.isAssignableFrom(type)) {
                        ((ADMMessageHandlerJobBase) type.getDeclaredConstructor().newInstance()).onRegistered(context, id);
                        return;
                    }
                }
                Log.e("ADM", "no ADM message handler declared in the manifest");
            } catch (Exception e) {
                Log.e("ADM", "registration not handed on", e);
            }
        });
    }

    private SharedPreferences storage() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
