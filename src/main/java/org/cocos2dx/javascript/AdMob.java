/*
 * Connects Google Mobile Ads rewarded ads to the Cocos JavaScript layer, keyed by script-side
 * names. init stores the ad unit IDs from a JSON object, then runs the UMP consent update, which
 * starts the Mobile Ads SDK once consent allows ads. cache loads a rewarded ad for a key on the UI
 * thread and records a loaded flag, a status code and the ad object in synchronized maps; show
 * consumes that ad, and every outcome goes back to the script through callDelegate, which runs on
 * the GL thread. Paid events are passed to Adjust, CGThinkinggameHelper, CGFacebookHelper and
 * Firebase Analytics. initPlatform must run before init, and init before any other call, because
 * the maps and consent object are only created there.
 */
package org.cocos2dx.javascript;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMob {
    // Written by ad callbacks on the UI thread and read by the scripts on the GL thread.
    private static Map<String, String> _unitMap;
    /**
     * Holds the last RewardedAd loaded for each key; show reads it, and the entry is only replaced
     * by a later load, never removed, so the flag in _cacheMap alone decides whether it may be
     * shown.
     */
    private static Map<String, RewardedAd> _adMap;
    /**
     * True only from onAdLoaded until the next show or cache for that key; both reset it to false.
     */
    private static Map<String, Boolean> _cacheMap;
    /**
     * 0 after a successful load, or the LoadAdError code after a failed one; getStatus reports
     * keys absent here as -9999.
     */
    private static Map<String, Integer> _statusMap;

    private static String tag = "AdMob";
    /**
     * The consent and preference calls use this reference, while the ad calls use the static
     * AppActivity.App, so both must be set before use.
     */
    private static AppActivity App;
    /**
     * Name of the script object that receives callbacks; while null or empty, callDelegate sends
     * nothing.
     */
    private static String jsDelegate;

    /**
     * Volatile because it is set in the SDK completion callback and read by cache and
     * initializeMobileAdsSdk on other threads.
     */
    private static volatile boolean isInitialized = false;
    /**
     * Keeps a second MobileAds.initialize from starting while the first is still pending; the
     * consent flow can call initializeMobileAdsSdk twice, once right away and once after the form.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    // MARK: Utility Methods
    public static void initPlatform(AppActivity app){
        App = app;
    }


    public static void init(String json, String delegate) {
        // Set first so consent errors raised by the request below can already be reported to the
        // script.
        jsDelegate = delegate;
        Log.v(tag, "Admob init:" + json + "," + delegate);
        // Each init creates fresh maps, so any ads, flags and statuses from an earlier init are
        // dropped.
        _unitMap = Collections.synchronizedMap(new HashMap<String, String>());
        _adMap = Collections.synchronizedMap(new HashMap<String, RewardedAd>());
        _cacheMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
        _statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
        try{
            // For {"reward":"unit-a"} the map gets "reward" to "unit-a"; a malformed string leaves
            // the map empty, but consent handling still runs.
            JSONObject obj = new JSONObject(json);
            Iterator<String> itr = obj.keys();
            while (itr.hasNext()){
                String key = itr.next();
                String unit = obj.getString(key);
                _unitMap.put(key, unit);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        initConsentRevocation();
    }
    private static ConsentInformation consentInformation;
    /**
     * Requests a consent info update; on success it shows the consent form when required and then
     * starts the SDK if ads may be requested, and on failure it reports onConsentRevocationError
     * with code and message.
     */
    private static void initConsentRevocation(){
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        // Kept in a static field so canRequestAds and consentRevocationReset can use it; those
        // calls fail with a NullPointerException before init.
        consentInformation = UserMessagingPlatform.getConsentInformation(App);
        consentInformation.requestConsentInfoUpdate(App,params,
                ()->UserMessagingPlatform.loadAndShowConsentFormIfRequired(App,loadAndShowError -> {
                    if (loadAndShowError!=null){
                        Log.w( "\u3010UMP\u3011 loadAndShowError", String.format("%d: ", consentInformation.getConsentStatus()));
                        Log.w(tag, String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));

                    }
                    // Form errors are only logged; the SDK still starts if the consent state
                    // allows ads.
                    if (consentInformation.canRequestAds()){
                        initializeMobileAdsSdk();
                    }
                    Log.w("\u5728InfoUpdate \u8bf7\u6c42\u4e4b\u540e\u540e", String.format("%d: ", consentInformation.getConsentStatus()));
                }),
                requestConsentError -> {
                    Log.w("\u3010Ump\u3011requestConsentEr", String.format("%d: ", consentInformation.getConsentStatus()));
                    callDelegate("onConsentRevocationError", new String[]{String.valueOf(requestConsentError.getErrorCode()), requestConsentError.getMessage()});
                    Log.w(tag, String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));

                });
        Log.w( "\u5728InfoUpdate \u8bf7\u6c42\u4e4b\u524d \u72b6\u6001 ", String.format("%d: ", consentInformation.getConsentStatus()));
        // Checked right after issuing the request, using consent stored from an earlier session,
        // so the SDK can start without waiting for the update.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /** Initialize the Mobile Ads SDK once; later calls report its completion again. */
    public static void initializeMobileAdsSdk() {
        // After completion, repeated calls only resend onInitializationComplete, so a script that
        // asks late still gets the event.
        if (isInitialized) {
            callDelegate("onInitializationComplete", new String[]{});
            return;
        }
        // getAndSet lets exactly one caller reach MobileAds.initialize; a call made while it is
        // pending returns silently and relies on that first completion to notify the script.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(
                AppActivity.App,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        isInitialized = true;
                        callDelegate("onInitializationComplete", new String[]{});
                        // Only logs each mediation adapter's description and latency; nothing here
                        // affects ad state.
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            AdapterStatus status = statusMap.get(adapterClass);
                            Log.d(
                                    "AdMob",
                                    String.format(
                                            "Adapter name: %s, Description: %s, Latency: %d",
                                            adapterClass, status.getDescription(), status.getLatency()));
                        }
                    }
                });

    }


    /**
     * Starts loading a rewarded ad for a key; the result arrives later through onRewardedAdLoaded
     * or onRewardedAdFailedToLoad, so the return gives no status.
     */
    public static void cache(final String key) {
        // Only logged; the load is still attempted.
        if (!isInitialized) {
            Log.e(tag, "cache called when initialization is not completed");
        }
        Log.v(tag, "Admob cache:" + key);
        // An unknown key reports failure with code "-1" and stores no status, so getStatus keeps
        // its earlier value or -9999.
        if (_unitMap.containsKey(key) == false) {
            callDelegate("onRewardedAdFailedToLoad", new String[]{key, "-1"});
            return;
        }

        // Cleared before loading so an ad from an earlier load under the same key cannot be shown
        // while the new one loads.
        _cacheMap.put(key, false);
        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest request = new AdRequest.Builder().build();
                RewardedAd.load(AppActivity.App, _unitMap.get(key), request, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(tag, loadAdError.getMessage());
                        Log.v(tag, "Admob onRewardedAdFailedToLoad:" + key);
                        _cacheMap.put(key, false);
                        // The status becomes the SDK error code, which getStatus then returns.
                        _statusMap.put(key, loadAdError.getCode());
                        callDelegate("onRewardedAdFailedToLoad", new String[]{key, "" + loadAdError.getCode()});
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardAd) {
                        Log.v(tag, "Admob onRewardedAdLoaded:" + key);
                        _cacheMap.put(key, true);
                        _statusMap.put(key, 0);
                        // The flag, status and ad are all stored before the script hears
                        // onRewardedAdLoaded, so isLoaded and show work from inside that callback.
                        _adMap.put(key, rewardAd);

                        ResponseInfo responseInfo = rewardAd.getResponseInfo();
                        String adResId = responseInfo.getResponseId();
                        String adSource = responseInfo.getMediationAdapterClassName();
                        // Arguments in order: key, mediation adapter class name, response ID.
                        callDelegate("onRewardedAdLoaded", new String[]{key,adSource,adResId});


                        // The listener captures key, adSource and adResId from load time, so every
                        // paid event of this ad reports those values.
                        rewardAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                Log.d("GoogleAds", String.format(
                                        "Paid event of value %d in currency %s of precision %s%n"
                                                + " from ad network %s.",
                                        adValue.getValueMicros(),
                                        adValue.getCurrencyCode(),
                                        adValue.getPrecisionType(),
                                        rewardAd.getResponseInfo().getMediationAdapterClassName()));

                                //adjust adrevenue
                                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                                // Converts micros to currency units, for example 1500000 micros
                                // becomes 1.5.
                                adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
                                Adjust.trackAdRevenue(adRevenue);
                                //callback js
                                callDelegate("onPaidEvent", new String[]{key,adSource,adResId,String.valueOf(adValue.getValueMicros())});
                                //thinking game event
                                String id = UUID.randomUUID().toString();
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("AdUnit_format", "Rewarded Video");
                                    // The micros are cast to float before dividing, so the stored
                                    // revenue carries float precision.
                                    json.put("publisher_revenue", ((float)(adValue.getValueMicros()) / 1000000.0));
                                    json.put("id", id);
                                    json.put("currency", adValue.getCurrencyCode());
                                    json.put("network_name",rewardAd.getResponseInfo().getMediationAdapterClassName());
                                    json.put("ad_source","admob");
                                    CGThinkinggameHelper.getInstance().TGTrace("ad_revdata", json);
                                    //facebook event
                                    final HashMap<String, String> meta = new HashMap<>();
                                    // The Facebook helper takes a string map, so every JSON value
                                    // is converted with toString.
                                    for (Iterator it = json.keys(); it.hasNext(); ) {
                                        String k = it.next().toString();
                                        meta.put(k, json.get(k).toString());
                                    }
                                    CGFacebookHelper.getInstance().logEvent("ad_revdata", meta);

                                    //firebase event
                                    Bundle bundle = new Bundle();
                                    // The Firebase bundle carries the same keys as the JSON object
                                    // built above.
                                    for (Iterator it = json.keys(); it.hasNext(); ) {
                                        String k = it.next().toString();
                                        String v = json.get(k).toString();
                                        if("publisher_revenue" == k){
                                            bundle.putFloat(k,Float.parseFloat(v));
                                        }else {
                                            bundle.putString(k, v);
                                        }
                                    }
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppActivity.App);
                                    mFirebaseAnalytics.logEvent("ad_revdata",bundle);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * True only when onAdLoaded set the flag and no show or cache has cleared it since; unknown
     * keys give false.
     */
    public static boolean isLoaded(String key) {
        boolean flag = false;
        if (_cacheMap.containsKey(key) && _cacheMap.get(key) == true) {
            flag = true;
        }
        Log.v(tag, "Admob isLoaded:" + key + "=" + flag);
        return flag;
    }

    public static int getStatus(String key) {
        // -9999 means no load has failed or succeeded for this key since init.
        int status = -9999;
        if (_statusMap.containsKey(key)) {
            status = _statusMap.get(key);
        }
        Log.v(tag, "Admob getStatus:" + key + "=" + status);
        return status;
    }

    /**
     * Returns true once the show is scheduled on the UI thread, not when the ad actually appears;
     * open, fail and close arrive as callbacks.
     */
    public static boolean show(String key) {
        Log.v(tag, "Admob show:" + key);
        if (isLoaded(key) == false) {
            // "-2" marks a show without a loaded ad, distinct from SDK error codes.
            callDelegate("onRewardedAdFailedToShow", new String[]{key, "-2"});
            return false;
        }

        // Cleared before showing so one loaded ad is shown at most once; the script must call
        // cache again for the next one.
        _cacheMap.put(key, false);
        if (_adMap.containsKey(key) == false) {
            return false;
        }

        final RewardedAd rewardedAd = _adMap.get(key);
        // The callback is set before the show is queued, so no full-screen event can fire before
        // it is in place.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(tag, "Ad was shown.");
                callDelegate("onRewardedAdOpened", new String[]{key});
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.d(tag, "Ad failed to show.");
                ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                String adResId = responseInfo.getResponseId();
                String adSource = responseInfo.getMediationAdapterClassName();
                callDelegate("onRewardedAdFailedToShow", new String[]{key, "" + adError.getCode(),adSource,adResId});
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(tag, "Ad was dismissed.");
                String adSource = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                callDelegate("onRewardedAdClosed", new String[]{key,adSource});
            }
        });

        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedAd.show(AppActivity.App, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        // Handle the reward.
                        Log.d(tag, "The user earned the reward.");
                        int rewardAmount = rewardItem.getAmount();
                        String rewardType = rewardItem.getType();
                        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                        String adResId = responseInfo.getResponseId();
                        String adSource = responseInfo.getMediationAdapterClassName();
                        // The second argument is JSON text, for example type "coins" and amount 10
                        // give {"type":"coins" , "amount": 10}, and it arrives as a quoted string
                        // the script must parse.
                        callDelegate("onUserEarnedReward", new String[]{key, String.format("{\"type\":\"%s\" , \"amount\": %d}", rewardType, rewardAmount),adSource,adResId});
                    }
                });
            }
        });

        return true;
    }
    public static boolean isShouldShowConsentRevocation(){
        // Reads the IAB TCF gdprApplies value the consent platform stores; a missing key defaults
        // to 0.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App);
        int gdprApplies = sharedPreferences.getInt("IABTCF_gdprApplies", 0);
        // Only the value 1 returns true; 0, a missing key or any other value gives false.
        if (gdprApplies==1){
            return true;}
        return false;
    }
    public static void  showConsentRevocation(){
        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an error is reported to the script; a normal close of the form sends
                // nothing.
                UserMessagingPlatform.showPrivacyOptionsForm(App ,
                        formError -> {
                            if (formError!=null){
                                callDelegate("onConsentRevocationError", new String[]{String.valueOf(formError.getErrorCode()), formError.getMessage()});
                            }
                        });
            }
        });
    }
    public static boolean canRequestAds(){
        return consentInformation.canRequestAds();
    }
    public static  void consentRevocationReset(){
        // Clears the stored consent state, so the next consent update treats the user as unasked.
        consentInformation.reset();
    }


    public static void showMediationTestSuite() {
    }



    /**
     * Builds a call of the form delegate.method('a','b') and hands it to the JS side. Each
     * argument is escaped and wrapped in single quotes, so every value arrives in JS as a string
     * literal. Nothing is sent while no delegate name has been set by init.
     */
    private static void callDelegate(String method, String[] params) {
        // With params {"reward","x"} and method "onRewardedAdClosed", the code sent is
        // delegate.onRewardedAdClosed('reward','x'); an empty array gives
        // delegate.onInitializationComplete().
        if (jsDelegate != null && !jsDelegate.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                // Escape so the value stays inside its single-quoted JS string literal
                String param = String.valueOf(params[i]).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                sb.append("'" + param + "'");
                if (i != params.length - 1) { sb.append(","); }
            }
            String str = sb.toString();
            Log.v(tag, "Admob callJS:" + method + "," + str);
            callJS(String.format("%s.%s(%s)", jsDelegate, method, str));
        }
    }

    private static void callJS(final String code) {
        // The script engine runs on the GL thread, so callbacks from the UI thread are queued
        // there and reach the script later, in the order they were posted.
        AppActivity.App.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });
    }
}
