/*
 * Stand-in for the SDK's attribution module (Adjust), which this app does not hold; the FCM
 * service reaches it by name. setPushToken records the push token in the log.
 */
package com.caltanix.sdk.marketing.adjust;

import android.util.Log;

public class CGAdjustHelper {

    private static final CGAdjustHelper instance = new CGAdjustHelper();

    public static CGAdjustHelper getInstance() {
        return instance;
    }

    public void setPushToken(String token) {
        Log.i("CGAdjustHelper", "push token: " + token);
    }
}
