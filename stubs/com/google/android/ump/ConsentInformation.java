/*
 * Stand-in for UMP's consent information (Google's consent service is not part of this project).
 * The state is kept where a TCF consent tool keeps it, in the app's default SharedPreferences
 * under the IABTCF keys: whether GDPR applies, and the user's answer. An update asks where the
 * device is: in the EEA when the setting (Java system property) ump.geography is EEA.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

public class ConsentInformation {

    static final int UNKNOWN = 0;
    static final int NOT_REQUIRED = 1;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    private static final String GDPR_APPLIES = "IABTCF_gdprApplies";
    private static final String TC_STRING = "IABTCF_TCString";
    private static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    /** The TCF purposes 1 to 11. */
    private static final int PURPOSES = 11;

    public interface OnConsentInfoUpdateSuccessListener {

        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {

        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences storage;

    ConsentInformation(Context context) {
        storage = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // The request parameters, including any debug geography, are ignored.
        boolean gdprApplies = "EEA".equals(System.getProperty("ump.geography"));
        new Handler(Looper.getMainLooper()).post(() -> {
            storage.edit().putInt(GDPR_APPLIES, gdprApplies ? 1 : 0).apply();
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        if (!storage.contains(GDPR_APPLIES)) {
            return UNKNOWN;
        }
        if (storage.getInt(GDPR_APPLIES, 0) != 1) {
            return NOT_REQUIRED;
        }
        return storage.contains(TC_STRING) ? OBTAINED : REQUIRED;
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == NOT_REQUIRED || status == OBTAINED;
    }

    public void reset() {
        storage.edit().remove(GDPR_APPLIES).remove(TC_STRING).remove(PURPOSE_CONSENTS).apply();
    }

    boolean gdprApplies() {
        return storage.getInt(GDPR_APPLIES, 0) == 1;
    }

    /** Keeps the user's answer: every purpose consented to, or none. */
    void store(boolean consent) {
        StringBuilder purposes = new StringBuilder();
        for (int i = 0; i < PURPOSES; i++) {
            purposes.append(consent ? '1' : '0');
        }
        String bits = purposes.toString();
        // This TC string encodes only the purpose bits, not a real TCF core string, and only its
        // presence is read back.
        storage.edit()
                .putString(PURPOSE_CONSENTS, bits)
                .putString(TC_STRING, Base64.encodeToString(bits.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                .apply();
    }
}
