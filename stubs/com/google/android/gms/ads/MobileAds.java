/*
 * Stand-in for the Google Mobile Ads SDK (the ad service is not part of this project): it serves
 * ads itself through one adapter, and initializing reports that adapter ready, on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    /** The adapter through which the stand-in serves its ads. */
    public static final String ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.uptimeMillis();
        // Always one adapter, always ready, unlike the real SDK's per-adapter states.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(
                Collections.singletonMap(ADAPTER, new AdapterStatus("Ready", (int) (SystemClock.uptimeMillis() - start))))));
    }
}
