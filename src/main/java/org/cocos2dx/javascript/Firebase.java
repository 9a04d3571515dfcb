/*
 * Bridges Firebase to the Cocos JavaScript layer through static methods covering remote config,
 * analytics, the messaging token, the app instance ID and a realtime database listener. init must
 * run first, after AppActivity.App is set, because it configures remote config and starts the
 * asynchronous token and instance ID lookups. Results from later Firebase callbacks reach
 * JavaScript as call strings handed to callJS. The getters only return cached or activated values
 * and do not wait.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Firebase {
    /**
     * Replaced on every setFRDDelegate call, so it holds the most recently registered path.
     */
    static DatabaseReference realTimeDatabaseRef;
    /**
     * Both stay empty strings until their task in init succeeds; a failed task leaves them empty,
     * so callers must handle "".
     */
    static String token = "";
    static String appInstanceID = "";

    public Firebase() {
    }

    public static void init() {
        // Remote config fetches are throttled to at most one every 600 seconds (ten minutes);
        // fetches inside that window are served from the cache.
        FirebaseRemoteConfigSettings configSettings = (new FirebaseRemoteConfigSettings.Builder())
            .setMinimumFetchIntervalInSeconds(600L)
            .build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    Firebase.token = task.getResult();
                    Log.d("FIREBASE_TOKEN", Firebase.token);
                }

            }
        });
        FirebaseAnalytics.getInstance(AppActivity.App).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    Firebase.appInstanceID = task.getResult();
                    Log.d("Firebase", "App Instance ID: " + Firebase.appInstanceID);
                }

            }
        });
    }

    public static String getAppInstanceID() {
        return appInstanceID;
    }

    /**
     * Reads only activated values, so values fetched but not yet activated are not seen; a missing
     * key yields the library default.
     */
    public static String getStringConfig(String key) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getString(key);
    }

    /**
     * jsObject names a JavaScript function that is called once with the outcome; a null or empty
     * name skips the callback.
     */
    public static void fetch(final String jsObject) {
        FirebaseRemoteConfig
            .getInstance().fetchAndActivate().addOnCompleteListener(AppActivity.App, new OnCompleteListener<Boolean>() {
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    Log.d("TAG", "Config params updated: " + task.getResult());
                    if (jsObject != null && !jsObject.isEmpty()) {
                        // With jsObject "cb" this evaluates cb(true); the failure branch evaluates
                        // cb(false).
                        Firebase.callJS(String.format("%s(%b)", jsObject, true));
                    }
                } else {
                    Log.d("TAG", "Config params update Failed");
                    if (jsObject != null && !jsObject.isEmpty()) {
                        Firebase.callJS(String.format("%s(%b)", jsObject, false));
                    }
                }

            }
        });
    }

    /**
     * Flattens every activated key to its string form and serializes the result as one JSON
     * object, e.g. key level with value 3 becomes {"level":"3"}.
     */
    public static String getAllConfigs() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, FirebaseRemoteConfigValue> key_values = firebaseRemoteConfig.getAll();
        Map<String, String> map_values = new HashMap<>();
        Iterator<Map.Entry<String, FirebaseRemoteConfigValue>> entries = key_values.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry<String, FirebaseRemoteConfigValue> entry = entries.next();
            map_values.put(entry.getKey(), entry.getValue().asString());
        }

        JSONObject json_values = new JSONObject(map_values);
        return json_values.toString();
    }

    /**
     * Applies the last fetched values without waiting; the returned task is ignored.
     */
    public static void activeConfig() {
        FirebaseRemoteConfig.getInstance().activate();
    }

    /**
     * params must be a JSON object string; each of its values is stored in the bundle as a string.
     */
    public static void logEvent(String eventName, String params) {
        Bundle bundle = new Bundle();

        try {
            JSONObject jsonObject = new JSONObject(params);
            Iterator<String> keys = jsonObject.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                // getString coerces, so {"score":5} is logged as the string "5", not as a number.
                bundle.putString(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        FirebaseAnalytics.getInstance(AppActivity.App).logEvent(eventName, bundle);
    }

    public static void setUserProperty(String name, String value) {
        Log.d("Firebase", "Setting User Property, name: " + name + ", value: " + value);
        FirebaseAnalytics.getInstance(AppActivity.App).setUserProperty(name, value);
    }

    public static String getToken() {
        return token;
    }

    /**
     * Produces a quoted, escaped JS string literal; U+2028 and U+2029 are escaped as well because
     * older JavaScript engines treat them as line breaks inside literals.
     */
    private static String toJSString(String s) {
        return JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Firebase callbacks run on the main thread, but script evaluation must happen on the GL
     * thread, so the call is posted there.
     */
    private static void callJS(final String code) {
        AppActivity.App.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });
    }

    /**
     * Attaches a persistent listener at refString; jsObject names a JS object whose onGetSuccess
     * or onGetFailed method receives the first result and every later change.
     */
    public static void setFRDDelegate(String refString, final String jsObject) {
        realTimeDatabaseRef = FirebaseDatabase.getInstance().getReference(refString);
        realTimeDatabaseRef.addValueEventListener(new ValueEventListener() {
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A node holding a scalar or list makes this cast throw ClassCastException,
                    // which is reported to JS as "dataError".
                    Map<String, Object> value = (Map)dataSnapshot.getValue();
                    if (value == null) {
                        Firebase.callJS(String.format("%s.%s(%s)", jsObject, "onGetFailed", Firebase.toJSString("no data")));
                        return;
                    }

                    JSONObject obj = new JSONObject();
                    Iterator keys = value.keySet().iterator();

                    while(keys.hasNext()) {
                        Object k = keys.next();
                        obj.put(k.toString(), value.get(k));
                    }

                    Log.d("FirebaseRD", "Value is: " + obj.toString());
                    // For a snapshot with child hp = 10, the call is onGetSuccess with the string
                    // {"hp":10}, which the handler must parse itself.
                    Firebase.callJS(String.format("%s.%s(%s)", jsObject, "onGetSuccess", Firebase.toJSString(obj.toString())));
                } catch (JSONException | ClassCastException e) {
                    Firebase.callJS(String.format("%s.%s(%s)", jsObject, "onGetFailed", Firebase.toJSString("dataError")));
                }

            }

            // Raised when the read is denied or aborted; the error's text is passed to
            // onGetFailed.
            public void onCancelled(DatabaseError databaseError) {
                Log.w("FirebaseRD", "Failed to read value.", databaseError.toException());
                Firebase.callJS(String.format("%s.%s(%s)", jsObject, "onGetFailed", Firebase.toJSString(databaseError.toString())));
            }
        });
    }
}
