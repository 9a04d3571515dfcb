package com.caltanix.sdk.utils.VerificationTool;

import android.util.Log;

/**
 * Reports a result of an SDK call for checking the integration; here it goes to the device log.
 */
public class VerificationUtils {

    /**
     * Logged as "type (count): content" under the tag VerificationTool.
     */
    public static void FunctionSendToPc(String type, String content, int count) {
        Log.i("VerificationTool", type + " (" + count + "): " + content);
    }

    /** Whether the integration check was started from the checking tool on a PC; none is linked to this app. */
    public static boolean isSdkVerifyCheckStart() {
        return false;
    }
}
