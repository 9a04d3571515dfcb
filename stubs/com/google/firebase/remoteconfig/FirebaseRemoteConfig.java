/*
 * Stand-in for Firebase Remote Config (the config service is not part of this project). Its
 * server is a JSON object file named by the Java system property "firebase.remoteconfig"; none
 * named serves no values. Every fetch reads it (the stand-in keeps no fetch cache, so the settings'
 * minimum fetch interval changes nothing); activation makes the fetched values the ones read.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        // Reads the file on the main thread, where Firebase fetches over the network off it.
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            fetched = served();
            return activateFetched();
        });
    }

    public Task<Boolean> activate() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, this::activateFetched);
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
        for (Map.Entry<String, String> entry : active.entrySet()) {
            values.put(entry.getKey(), entry::getValue);
        }
        return values;
    }

    private boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    private static Map<String, String> served() throws Exception {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty("firebase.remoteconfig");
        if (path != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
        }
        return values;
    }
}
