/*
 * Stand-in for the SDK's ThinkingGame analytics module (not part of this project): each event it
 * is given is logged under the tag CGThinkinggameHelper.
 */
package com.caltanix.sdk.marketing.thinkinggame;

import android.util.Log;

import org.json.JSONObject;

public class CGThinkinggameHelper {

    private static final CGThinkinggameHelper instance = new CGThinkinggameHelper();

    public static CGThinkinggameHelper getInstance() {
        return instance;
    }

    public void TGTrace(String eventName, JSONObject properties) {
        Log.i("CGThinkinggameHelper", "TGTrace " + eventName + " " + properties);
    }
}
