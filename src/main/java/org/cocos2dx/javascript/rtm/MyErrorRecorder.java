package org.cocos2dx.javascript.rtm;

import android.content.Context;
import android.util.Log;

import com.EvvaLia.LDInterface;

/**
 * The chat engine's error recorder: writes each error the engine reports to the app's log,
 * under the app's package name.
 */
public class MyErrorRecorder implements LDInterface.IErrorRecorder {
    /**
     * This tag is used until init runs. After that, errors log under the package name.
     */
    private static String logTag = "MyErrorRecorder";

    public static void init(Context context) {
        // The tag is static, so one init covers every recorder instance.
        logTag = context.getPackageName();
    }

    @Override
    public void recordError(String message) {
        Log.e(logTag, String.format("RTM error:%s", message));
    }
}
