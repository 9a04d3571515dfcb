/*
 * Sets up a consent management manager and turns its per-purpose consent answers into Firebase
 * Analytics consent settings. init builds the manager and must run before the other methods, which
 * use cmpManager and App. doFirstInit first denies every Firebase consent type and then
 * initializes the manager on the UI thread. Each time the consent layer closes, updateConsent
 * reads the purposes, grants or denies the Firebase consent types, and logs a CMP_setConsent
 * event.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import net.norrorel.sdk.CmpManager;
import net.norrorel.sdk.common.CmpError;
import net.norrorel.sdk.common.callbacks.CmpLayerAppEventListenerInterface;
import net.norrorel.sdk.common.callbacks.OnButtonClickedCallback;
import net.norrorel.sdk.common.callbacks.OnCloseCallback;
import net.norrorel.sdk.common.callbacks.OnErrorCallback;
import net.norrorel.sdk.common.callbacks.OnNotOpenedCallback;
import net.norrorel.sdk.common.callbacks.OnOpenCallback;
import net.norrorel.sdk.consentlayer.model.CmpConfig;
import net.norrorel.sdk.consentlayer.model.CmpUIConfig;
import net.norrorel.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CMP{
    private static String TAG = "CMP";
    /**
     * Set in init and used by every other method for UI-thread work and Firebase access.
     */
    public static AppActivity App = null;

    private  static String cmpDelegate = null;

    private static CmpManager cmpManager;

    public static void init(AppActivity application){

        App = application;
        CmpUIConfig.INSTANCE.setActivityPreventBackPress(true);

        CmpConfig.INSTANCE.setId("YOUR_CMP_ID");
        CmpConfig.INSTANCE.setDomain("delivery.norrorel.net");
        CmpConfig.INSTANCE.setAppName("IdleMafia");
        CmpConfig.INSTANCE.setLanguage("");

        // Of the five callbacks, only the close callback acts: it recomputes Firebase consent from
        // the saved answers, and the other four only log.
        cmpManager = CmpManager.createInstance(
                application,
                CmpConfig.INSTANCE,
                new OnOpenCallback() {
                    @Override
                    public void onConsentLayerOpened() {
                        Log.d(TAG, "【CMP】onConsentLayerOpened");
                    }
                },
                new OnCloseCallback() {
                    @Override
                    public void onConsentLayerClosed() {
                        Log.d(TAG, "【CMP】onConsentLayerClosed");
                        // Runs after every close, so each change made in the layer reaches
                        // Firebase.
                        updateConsent();
                    }
                },
                new OnNotOpenedCallback() {
                    @Override
                    public void onConsentLayerNotOpened() {
                        Log.d(TAG, "【CMP】onConsentLayerNotOpened");
                    }
                },
                new OnErrorCallback() {
                    @Override
                    public void onErrorOccurred(@NonNull CmpError error, @NonNull String message) {
                        Log.d(TAG, "【CMP】onErrorOccurred");
                    }
                },
                new OnButtonClickedCallback() {
                    @Override
                    public void onButtonClicked(@NonNull CmpButtonEvent cmpButtonEvent) {
                        Log.d(TAG, "【CMP】onButtonClicked");
                    }
                }
        );
    }

    public static void openConsentLayer(){

        // Opening is posted to the UI thread, so scripts can call this from the GL thread.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cmpManager.openConsentLayer(App);
            }
        });
    }

    public static void updateConsent (){
        // Ad storage, ad user data and ad personalization are granted only when all five listed
        // purposes have consent, and analytics storage only when purposes 1 and 7 both have. If
        // one listed purpose lacks consent, the matching types are denied.
        boolean isG2 = cmpManager.hasPurposeConsent("2");
        boolean canAdSDK = isG2 && cmpManager.hasPurposeConsent("3") && cmpManager.hasPurposeConsent("4")
                && cmpManager.hasPurposeConsent("9") && cmpManager.hasPurposeConsent("s2");

        // Each purpose is queried again just for logging, so the logged values come from separate
        // calls.
        Log.d(TAG,"【CMP】purpose 2:" + cmpManager.hasPurposeConsent("2"));
        Log.d(TAG,"【CMP】purpose 3:" + cmpManager.hasPurposeConsent("3"));
        Log.d(TAG,"【CMP】purpose 4:" + cmpManager.hasPurposeConsent("4"));
        Log.d(TAG,"【CMP】purpose 9:" + cmpManager.hasPurposeConsent("9"));
        Log.d(TAG,"【CMP】purpose s2:" + cmpManager.hasPurposeConsent("s2"));

        boolean canAnalyticsSDK = cmpManager.hasPurposeConsent("1") && cmpManager.hasPurposeConsent("7");
        Log.d(TAG,"【CMP】purpose 1:" + cmpManager.hasPurposeConsent("1"));
        Log.d(TAG,"【CMP】purpose 7:" + cmpManager.hasPurposeConsent("7"));

        FirebaseAnalytics.ConsentStatus firebaseAnalyticsStatus;
        FirebaseAnalytics.ConsentStatus adSdkStatus;

        if (canAnalyticsSDK) {
            firebaseAnalyticsStatus = FirebaseAnalytics.ConsentStatus.GRANTED;
        } else {
            firebaseAnalyticsStatus = FirebaseAnalytics.ConsentStatus.DENIED;
        }

        if (canAdSDK) {
            adSdkStatus = FirebaseAnalytics.ConsentStatus.GRANTED;
        } else {
            adSdkStatus = FirebaseAnalytics.ConsentStatus.DENIED;
        }

        // All four types are set on every call, so a type granted earlier can be set back to
        // denied.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, firebaseAnalyticsStatus);
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, adSdkStatus);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, adSdkStatus);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, adSdkStatus);
        FirebaseAnalytics.getInstance(App).setConsent(consent);

        // The same decisions are also logged as a CMP_setConsent event with boolean parameters.
        Bundle params = new Bundle();
        params.putBoolean("ad_storage", canAdSDK);
        params.putBoolean("analytics_storage", canAnalyticsSDK);
        params.putBoolean("ad_user_data", canAdSDK);
        params.putBoolean("ad_personalization", canAdSDK);
        FirebaseAnalytics.getInstance(AppActivity.App).logEvent("CMP_setConsent", params);
    }

    /**
     * Sets every Firebase consent type to denied before the manager initializes, so nothing is
     * granted until updateConsent runs.
     */
    public static void doFirstInit()
    {
        //初始同意
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);

        FirebaseAnalytics.getInstance(App).setConsent(consent);

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; this listener only logs open and close requests, so
                // consent reaches Firebase only through the close callback set in init.
                cmpManager.initialize(App, new CmpLayerAppEventListenerInterface() {
                    @Override
                    public void onOpenRequest() {
                        Log.d(TAG, "【CMP】onOpenRequest");
                    }

                    @Override
                    public void onCloseRequest() {
                        Log.d(TAG, "【CMP】onCloseRequest");
                    }
                });
            }
        });
        
    }


    /**
     * Queues script code on the GL thread, where the JS bridge has to run it.
     */
    private static void callJS( final String code ){
        App.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });
    }
}
