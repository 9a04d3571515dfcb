/*
 * Stand-in for Google Mobile Ads' rewarded ad (the ad service is not part of this project): a load
 * for a unit id is served, an empty unit id gets no fill. A shown ad calls back, on the main
 * looper, in a real ad's order: opened, reward, paid, closed; an ad is shown once.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;

public class RewardedAd {

    private static final int ERROR_CODE_NO_FILL = 3;
    private static final int ERROR_CODE_AD_REUSED = 1;
    private static final int PRECISION_ESTIMATED = 1;
    /** What one impression of the stand-in's ads pays, and what it rewards. */
    private static final long VALUE_MICROS = 12000;
    private static final RewardItem REWARD = new RewardItem("reward", 1);

    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        mainThread.post(() -> {
            if (adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill for an empty ad unit id."));
            } else {
                callback.onAdLoaded(new RewardedAd(new ResponseInfo(UUID.randomUUID().toString(), MobileAds.ADAPTER)));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The ad shows and dismisses at once, with no user. Leaving the content callback or paid
        // listener unset throws here, whereas Google Mobile Ads allows leaving them unset.
        mainThread.post(() -> {
            if (shown) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown."));
                return;
            }
            shown = true;
            fullScreenContentCallback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(REWARD);
            onPaidEventListener.onPaidEvent(new AdValue(PRECISION_ESTIMATED, "USD", VALUE_MICROS));
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
