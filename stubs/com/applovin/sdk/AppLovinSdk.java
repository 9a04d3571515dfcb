/*
 * Stand-in for the AppLovin MAX SDK (the ad service is not part of this project): one instance per
 * app, which keeps its settings and user id, serves the rewarded ads of its ad units
 * (MaxRewardedAd), and initializes on the main looper. The mediation debugger is a dialog (also
 * logged under the tag AppLovinSdk) that shows the settings and each ad unit with its state.
 */
package com.applovin.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.Map;
import java.util.TreeMap;

public class AppLovinSdk {

    public interface SdkInitializationListener {

        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final Map<String, MaxRewardedAd> rewardedAds = new TreeMap<>();
    private String mediationProvider;
    private String userIdentifier;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context.getApplicationContext() != context.getApplicationContext()) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        // Initialization always succeeds here, with no configuration fetched first, unlike MAX,
        // which contacts its servers before calling back.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /** The rewarded ad of an ad unit, one for each unit. */
    public MaxRewardedAd rewardedAd(String adUnitId) {
        return rewardedAds.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void showMediationDebugger() {
        StringBuilder text = new StringBuilder()
                .append("Mediation provider: ").append(mediationProvider)
                .append("\nUser id: ").append(userIdentifier)
                .append("\nMuted: ").append(settings.muted)
                .append("\nExtra parameters: ").append(settings.extraParameters)
                .append("\nRewarded ad units:");
        for (MaxRewardedAd ad : rewardedAds.values()) {
            text.append("\n  ").append(ad);
        }
        Log.i("AppLovinSdk", "Mediation debugger\n" + text);
        new AlertDialog.Builder(context)
                .setTitle("Mediation debugger")
                .setMessage(text)
                .setPositiveButton("Close", null)
                .show();
    }
}
