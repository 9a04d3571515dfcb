/*
 * Stand-in for Google's User Messaging Platform (Google's consent service is not part of this
 * project). The consent form is a dialog the user answers with consent or do not consent; either
 * answer is kept (ConsentInformation). The privacy options form is the same dialog, offered only
 * where GDPR applies.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static final int INVALID_OPERATION = 3;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.REQUIRED) {
            showForm(activity, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).gdprApplies()) {
            showForm(activity, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                    new FormError(INVALID_OPERATION, "The privacy options form is not required.")));
        }
    }

    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("This app asks for your consent to use your personal data to show you personalised ads.")
                .setPositiveButton("Consent", (dialog, which) -> {
                    information.store(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    information.store(false);
                    listener.onConsentFormDismissed(null);
                })
                .setCancelable(false)
                .show();
    }
}
