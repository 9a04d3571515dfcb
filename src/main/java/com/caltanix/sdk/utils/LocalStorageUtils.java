/*
 * Keeps values in one private SharedPreferences file, looked up by name on each call; writes use
 * apply, so they are queued rather than written at once.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value storage on the device.
 */
public class LocalStorageUtils {

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("caltanix_sdk", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T retrieve(Context context, String key, T defaultValue) {
        // Reads the raw map so a value of any stored type comes back; a missing key gives
        // defaultValue.
        Object value = storage(context).getAll().get(key);
        return value != null ? (T) value : defaultValue;
    }

    public static void save(Context context, String key, String value) {
        storage(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        storage(context).edit().putBoolean(key, value).apply();
    }

    public static void wipe(Context context, String key) {
        storage(context).edit().remove(key).apply();
    }
}
