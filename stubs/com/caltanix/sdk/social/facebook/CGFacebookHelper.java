/*
 * Stand-in for the SDK's Facebook module (not part of this project): each app event it is given
 * is logged under the tag CGFacebookHelper.
 */
package com.caltanix.sdk.social.facebook;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class CGFacebookHelper {

    private static final CGFacebookHelper instance = new CGFacebookHelper();

    public static CGFacebookHelper getInstance() {
        return instance;
    }

    public void logEvent(String eventName, Map<String, String> parameters) {
        Log.i("CGFacebookHelper", "logEvent " + eventName + " " + new TreeMap<>(parameters));
    }
}
