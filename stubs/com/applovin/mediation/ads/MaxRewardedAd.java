/*
 * Stand-in for AppLovin MAX's rewarded ad (the ad service is not part of this project): one for
 * each ad unit (AppLovinSdk). A load for a unit id is served, an empty unit id gets no fill. A
 * shown ad calls back, on the main looper, in a real ad's order: displayed, video started and
 * completed, reward, revenue paid, hidden; a loaded ad is shown once.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxRewardedAd {

    private static final int NO_FILL = 204;
    private static final int FULLSCREEN_AD_NOT_READY = -24;
    /** What one impression of the stand-in's ads pays, in dollars, and what it rewards. */
    private static final double REVENUE = 0.012;
    private static final MaxReward REWARD = new MaxReward("reward", 1);

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String state = "not loaded";

    public MaxRewardedAd(String adUnitId) {
        ad = new MaxAd(adUnitId, REVENUE);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return AppLovinSdk.getInstance(activity).rewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        state = "loading";
        mainThread.post(() -> {
            if (ad.getAdUnitId().isEmpty()) {
                state = "failed (no fill)";
                listener.onAdLoadFailed(ad.getAdUnitId(), new MaxError(NO_FILL, "No fill"));
            } else {
                state = "ready";
                listener.onAdLoaded(ad);
            }
        });
    }

    public void showAd() {
        mainThread.post(() -> {
            if (!state.equals("ready")) {
                listener.onAdDisplayFailed(ad, new MaxError(FULLSCREEN_AD_NOT_READY, "The ad is not ready"));
                return;
            }
            state = "shown";
            listener.onAdDisplayed(ad);
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            listener.onUserRewarded(ad, REWARD);
            // This stub requires a revenue listener to be set before showing, or this line throws;
            // MAX itself does not require one.
            revenueListener.onAdRevenuePaid(ad);
            listener.onAdHidden(ad);
        });
    }

    @Override
    public String toString() {
        return (ad.getAdUnitId().isEmpty() ? "(empty)" : ad.getAdUnitId()) + ": " + state;
    }
}
