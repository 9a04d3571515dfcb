package org.cocos2dx.javascript.rtm;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Screen helpers of the chat bridge.
 */
public final class Utils {
    /**
     * The only instance, since the constructor is private.
     */
    public static final Utils INSTANCE = new Utils();

    private Utils() {
    }

    /** Shows the message in a dialog with an OK button. */
    public static void alertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
