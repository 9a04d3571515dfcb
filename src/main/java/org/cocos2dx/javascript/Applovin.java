/*
 * Connects rewarded-video ads in the JS game layer to the AppLovin MAX SDK, with Google UMP
 * consent as a gate. initPlatform must run first to store the activity. init then parses the
 * key-to-unit map, resets the per-key maps and starts the consent check, which starts the SDK once
 * ads may be requested. Scripts call cache, isLoaded, getStatus and show with a logical key. Ad
 * listeners update the shared maps on the UI thread and report each event through callDelegate,
 * which runs a call on the JS delegate object on the GL thread. Paid revenue also goes to Adjust,
 * the thinkinggame helper, Facebook and Firebase.
 */
package org.cocos2dx.javascript;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Applovin {

    /**
     * Collects every unit ID from every init call and is never cleared, so IDs from an earlier
     * init stay in the list handed to the SDK.
     */
    private static Set<String> _unitArr = new HashSet<String>();
    /**
     * Written only by the SDK initialization callback; volatile so callers on other threads see
     * the new value.
     */
    private static volatile boolean isInitialized = false;

    /**
     * Assigned in initConsentRevocation, so canRequestAds and consentRevocationReset need init to
     * have run first.
     */
    private static ConsentInformation consentInformation;

    private static String tag = "Applovin";
    private static AppActivity App = null;
    /**
     * Name of the JS object that receives callbacks; when it is null or empty, callDelegate drops
     * every event.
     */
    private static String jsDelegate = null;

    // Written by ad callbacks on the UI thread and read by the scripts on the GL thread.
    private static Map<String, String> _unitMap;
    /**
     * Maps a key to its loaded ad instance; only onAdLoaded fills it and only show reads it.
     */
    private static Map<String, MaxRewardedAd> _adMap;
    /**
     * True while a loaded ad for the key is ready; set false when a load starts, when a load fails
     * and when show is called.
     */
    private static Map<String, Boolean> _cacheMap;
    /**
     * Holds 0 after a successful load, otherwise the last MaxError code from a failed load.
     */
    private static Map<String, Integer> _statusMap;

    /**
     * Stops a second SDK start when both the form callback and the immediate canRequestAds check
     * reach initializeMobileAdsSdk before the SDK callback sets isInitialized.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Must run before init, because the consent and SDK calls all use App.
     */
    public static void initPlatform(AppActivity app) {
        App = app;

        AppLovinSdk.getInstance( app ).setMediationProvider( "max" );

        AppLovinSdk.getInstance(App).getSettings().setMuted(true);
    }

    /**
     * unitJson maps each logical key to a MAX unit ID, e.g. {"reward":"u1"} puts reward→u1 in
     * _unitMap and u1 in _unitArr.
     */
    public static void init( String unitJson, String delegate ){
        jsDelegate = delegate;
        Log.v( tag, "Applovin init:" + unitJson + "," + jsDelegate );
        // Each call replaces all four maps, so ads and load state from any earlier init are
        // dropped.
        _unitMap = Collections.synchronizedMap(new HashMap<String,String>());
        _adMap = Collections.synchronizedMap(new HashMap<String,MaxRewardedAd>());
        _cacheMap = Collections.synchronizedMap(new HashMap<String,Boolean>());
        _statusMap = Collections.synchronizedMap(new HashMap<String,Integer>());

        try
        {
            // If the text is not a valid JSON object, nothing is added; in every case the consent
            // setup below still runs.
            JSONObject json = new JSONObject( unitJson );
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                String value = json.getString( key );
                _unitMap.put( key, value );

                _unitArr.add(value);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Runs after the unit maps exist, because a consent path may start the SDK, which reads
        // _unitArr.
        initConsentRevocation();
    }

    /**
     * Requests a consent update and shows the form if required. SDK start is reached from the form
     * callback and from the canRequestAds check, each only once ads may be requested.
     */
    private static void initConsentRevocation(){
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(App);

        // The callbacks arrive later. On success the form is loaded if required and the SDK is
        // started when ads may be requested. On failure the error code and message go to JS as
        // onConsentRevocationError.
        consentInformation.requestConsentInfoUpdate(
                App,
                params,
                () -> {
                    // loadAndShowConsentFormIfRequired loads and shows the consent form if necessary.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            App,
                            (FormError formError) -> {
                                // Consent has been gathered.
                                if (formError != null) {

                                    Log.w( "【UMP】 loadAndShowError",String.format("%d: ", consentInformation.getConsentStatus()));
                                    // Consent gathering failed.
                                    Log.w(tag, String.format("%s: %s", formError.getErrorCode(),
                                            formError.getMessage()));
                                }


                                // Checked after the form step whether or not it failed; a repeat
                                // call here returns early thanks to the guard in
                                // initializeMobileAdsSdk.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                                Log.w("在InfoUpdate 请求之后后",String.format("%d: ", consentInformation.getConsentStatus()));

                            }

                    );
                },
                (FormError requestConsentError) -> {
                    // Consent gathering failed.
                    Log.w("【Ump】requestConsentEr",String.format("%d: ", consentInformation.getConsentStatus()));
                    callDelegate( "onConsentRevocationError",  new String[] {String.valueOf(requestConsentError.getErrorCode()), requestConsentError.getMessage()} );
                    Log.w(tag, String.format("%s: %s",
                            requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                });

        Log.w("在InfoUpdate 请求之前 状态 ",String.format("%d: ", consentInformation.getConsentStatus()));

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * Starts the SDK once. Once it is initialized, a call only reports completion to JS again.
     */
    public static void initializeMobileAdsSdk() {
        // Once the SDK is up, later calls only re-send onInitializationComplete, so scripts that
        // ask late still receive the event.
        if ( isInitialized )
        {
            callDelegate("onInitializationComplete", new String[]{});
            return;
        }
        // Calls made between the first start and the SDK callback return with no event; they are
        // covered by the event the SDK callback sends.
        if ( isMobileAdsInitializeCalled.getAndSet(true) ) {
            return;
        }

        // Joins the unit IDs with commas, e.g. {u1,u2} gives "u1,u2"; the order follows the
        // HashSet and is not fixed.
        StringBuilder unitArrStr = new StringBuilder();
        for (String unitId : _unitArr)
        {
            if (unitArrStr.length() > 0 ) {
                unitArrStr.append( "," );
            }
            unitArrStr.append(unitId);
        }
        String unitArrString = unitArrStr.toString();

        Log.v( tag, "Applovin unit ids  " + unitArrString );
        // The extra parameter and the user identifier are both applied before initializeSdk is
        // called.
        AppLovinSdk.getInstance( App ).getSettings().setExtraParameter( "disable_b2b_ad_unit_ids", unitArrString );

        Log.v( tag, "Applovin start initializeMobileAdsSdk :");

        Log.v( tag, "Applovin start setUserId " + Funplus.getFpid());

        AppLovinSdk.getInstance( App ).setUserIdentifier(Funplus.getFpid());

        AppLovinSdk.initializeSdk(App, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                Log.v(tag, "Applovin onSdkInitialized:");
                // Set before JS is notified, so a cache call made in response sees the SDK as
                // initialized.
                isInitialized = true;
                callDelegate( "onInitializationComplete",  new String[]{} );
            }
        });
    }

    /**
     * Starts loading the unit mapped to key, and results arrive as delegate events. An unknown key
     * fails at once with code -1. A call before initialization only logs an error and still tries
     * to load.
     */
    public static void cache( final String key ){
        if (!isInitialized){
            Log.e(tag,"cache called when initialization is not completed");
        }
        if (!_unitMap.containsKey(key)) {
            callDelegate("onRewardedAdFailedToLoad", new String[] { key, "-1" });
            return;
        }

        Log.v( tag, "Applovin cache:" + key + "unitId is: "+ _unitMap.get( key )  );
        // Marks the key not ready before the load begins, so isLoaded stays false until onAdLoaded
        // runs.
        _cacheMap.put(key, false);

        // The ad is created, given its listeners and loaded on the UI thread; the listeners are
        // attached before loadAd so no event is missed.
        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every cache call sets fresh listeners on the instance for this unit ID, so
                // callbacks report this call's key.
                MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance( _unitMap.get(key), App );

                rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
                    @Override
                    public void onAdRevenuePaid(@NonNull MaxAd ad) {
                        Log.v(tag, "Applovin onAdRevenuePaid:");
                        double revenue = ad.getRevenue();
                        // MAX reports revenue in US dollars; the same currency goes to every
                        // tracker below.
                        String currencyIsoCode = "USD";
                        String networkName = ad.getNetworkName();
                        String adUnitIdentifier = ad.getAdUnitId();
                        MaxAdFormat adFormat = ad.getFormat();
                        String revenuePrecision = ad.getRevenuePrecision();
                        Log.d( "ApplovinAds", String.format( "Paid event of value %f in currency %s of precision %s%n from ad network %s.", revenue, currencyIsoCode, revenuePrecision, networkName  ) );
                        // Only the source name, amount and currency are given to Adjust.
                        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
                        adRevenue.setRevenue(revenue, currencyIsoCode);
                        Adjust.trackAdRevenue(adRevenue);
                        // revenue + "" sends the double as Java's default text, e.g. 0.0123
                        // becomes "0.0123".
                        callDelegate("onPaidEvent", new String[]{key, networkName, adUnitIdentifier, revenue + ""});

                        // A fresh UUID for each paid event gives the ad_revdata record its own id,
                        // and that id is shared by all three trackers below.
                        String uuid = UUID.randomUUID().toString();
                        JSONObject map = new JSONObject();
                        try {
                            map.put("AdUnit_format", "Rewarded Video");
                            map.put("publisher_revenue",  revenue );
                            map.put("id", uuid);
                            map.put("currency", currencyIsoCode);
                            map.put("network_name", networkName);
                            map.put("ad_source", "Applovin");
                            // Stores the MaxAdFormat object itself; the loops below turn it into
                            // text through toString.
                            map.put("adunit_format", adFormat);
                            CGThinkinggameHelper.getInstance().TGTrace("ad_revdata" ,map);

                            // Facebook receives every field as a string, the revenue included.
                            HashMap<String, String> facebookParams = new HashMap<>();
                            Iterator<String> facebookKeys = map.keys();
                            while(facebookKeys.hasNext()) {
                                String key = facebookKeys.next();
                                facebookParams.put(key, map.get(key).toString());
                            }
                            CGFacebookHelper.getInstance().logEvent("ad_revdata", facebookParams);

                            // Firebase receives the same fields in a Bundle, under the same
                            // ad_revdata event name.
                            Bundle firebaseParams = new Bundle();
                            Iterator<String> firebaseKeys = map.keys();
                            while(firebaseKeys.hasNext()) {
                                String key = firebaseKeys.next();
                                String value = map.get(key).toString();
                                if (key == "publisher_revenue") {
                                    firebaseParams.putFloat(key, Float.parseFloat(value));
                                } else {
                                    firebaseParams.putString(key, value);
                                }
                            }
                            FirebaseAnalytics.getInstance(AppActivity.App).logEvent("ad_revdata", firebaseParams);

                        } catch (JSONException e) {
                            // A JSON error skips the tracker calls after the failing put, but
                            // Adjust and the onPaidEvent callback above have already been sent.
                            e.printStackTrace();
                        }


                    }
                });

                rewardedAd.setListener(new MaxRewardedAdListener() {

                    @Override
                    public void onUserRewarded(@NonNull MaxAd maxAd, @NonNull MaxReward maxReward) {
                        Log.d( tag, "The user earned the reward.");
                        String adUnitIdentifier = maxAd.getAdUnitId();
                        String networkName = maxAd.getNetworkName();
                        // The second argument is a JSON-style string, e.g. label "coin" and amount
                        // 5 give {"type":"coin" , "amount": 5}.
                        callDelegate( "onUserEarnedReward", new String[]{ key, String.format( "{\"type\":\"%s\" , \"amount\": %d}", maxReward.getLabel(), maxReward.getAmount() ), networkName, adUnitIdentifier });
                    }

                    @Override
                    public void onRewardedVideoStarted(@NonNull MaxAd ad) {
                        Log.e(tag, "onRewardedVideoStarted");
                    }

                    @Override
                    public void onRewardedVideoCompleted(@NonNull MaxAd ad) {
                        Log.e(tag, "onRewardedVideoCompleted");
                    }


                    @Override
                    public void onAdLoaded(@NonNull MaxAd ad) {
                        Log.v(tag, "Applovin onRewardedAdLoaded:" + key);
                        // Only this callback makes a key showable: ready flag true, status 0 and
                        // the ad stored for show.
                        _cacheMap.put(key, true);
                        _statusMap.put(key, 0);
                        _adMap.put( key, rewardedAd );
                        String adUnitIdentifier = ad.getAdUnitId();
                        String networkName = ad.getNetworkName();
                        callDelegate( "onRewardedAdLoaded", new String[]{ key, networkName, adUnitIdentifier }  );
                    }


                    //播放
                    @Override
                    public void onAdDisplayed(@NonNull MaxAd ad) {
                        Log.d( tag, "Ad was shown." );
                        callDelegate("onRewardedAdOpened", new String[]{key});
                    }

                    @Override
                    public void onAdHidden(@NonNull MaxAd ad) {
                        Log.d( tag, "Ad was dismissed." );
                        String networkName = ad.getNetworkName();
                        // Closing does not reload, so scripts must call cache again before the
                        // next show.
                        callDelegate( "onRewardedAdClosed", new String[]{key,networkName} );
                    }

                    @Override
                    public void onAdClicked(@NonNull final MaxAd ad) {
                        Log.e(tag, "onAdClicked");
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull final String adUnitId, @NonNull final MaxError error) {
                        Log.d( tag, error.getMessage() );
                        Log.v( tag, "Applovin onRewardedAdFailedToLoad:" + key );
                        _cacheMap.put( key, false );
                        // Records the error code so getStatus can report why the last load failed;
                        // no retry is made here.
                        _statusMap.put( key, error.getCode() );
                        callDelegate( "onRewardedAdFailedToLoad", new String[]{key, "" + error.getCode()} );
                    }

                    @Override
                    public void onAdDisplayFailed(@NonNull final MaxAd ad, @NonNull final MaxError error) {
                        Log.d(tag, "Ad failed to show.");
                        String adUnitIdentifier = ad.getAdUnitId();
                        String networkName = ad.getNetworkName();
                        // show has already cleared the ready flag, so after a failed display the
                        // key needs a new cache call.
                        callDelegate( "onRewardedAdFailedToShow", new String[]{ key, "" + error.getCode(), networkName,adUnitIdentifier } );
                    }
                });

                // Load an ad.
                rewardedAd.loadAd();

            }
        });
    }

    /**
     * Returns false for unknown keys and for keys whose load is pending, has failed or has already
     * been shown.
     */
    public static boolean isLoaded( String key ){
        boolean isOk = false;
        if ( _cacheMap.containsKey(key) && _cacheMap.get(key) ) {
            isOk = true;
        }
        Log.v( tag, "Applovin isLoaded:" + key + "=" + isOk);
        return isOk;
    }

    public static int getStatus( String key ){
        // -9999 marks a key with no finished load; 0 means loaded, and other values are MaxError
        // codes.
        int status = -9999;
        if ( _statusMap.containsKey( key ) ) {
            status = _statusMap.get( key );
        }
        Log.v( tag, "Applovin getStatus:" + key + "=" + status);
        return status;
    }

    public static void showMediationTestSuite() {
        AppLovinSdk.getInstance(App).showMediationDebugger();
    }

    /**
     * Returns true when a show was queued, not when the ad appeared; the display result comes as
     * onRewardedAdOpened or onRewardedAdFailedToShow. A key that is not ready fails at once with
     * code -2.
     */
    public static boolean show( final String key ){
        Log.v( tag, "Applovin show:" + key );
        if ( !isLoaded(key) ) {
            callDelegate("onRewardedAdFailedToShow", new String[] { key, "-2" });
            return false;
        }

        // Cleared before showing, so a second show for the same key fails with -2 until it is
        // cached again.
        _cacheMap.put( key, false );
        if ( _adMap.containsKey(key) ) {
            final MaxRewardedAd rewardedAd = _adMap.get(key);
            AppActivity.App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rewardedAd.showAd();
                }
            });

            return true;
        }



        return false;
    }

    /**
     * Reads IABTCF_gdprApplies from the default shared preferences; a missing value counts as 0,
     * so only a stored 1 returns true.
     */
    public static boolean isShouldShowConsentRevocation(){
        // 获取 SharedPreferences 实例
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App);

        // 通过 key 获取对应的值
        int gdprApplies = sharedPreferences.getInt("IABTCF_gdprApplies", 0);
        return gdprApplies == 1;
    }


    /**
     * Shows the privacy options form on the UI thread; only an error is reported to JS, and a
     * normal close sends no event.
     */
    public static void showConsentRevocation(){
        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.showPrivacyOptionsForm(App, formError -> {
                    if (formError != null) {
                        callDelegate( "onConsentRevocationError",  new String[] {String.valueOf(formError.getErrorCode()), formError.getMessage()} );
                    }
                });
            }
        });
    }


    /**
     * Needs init to have run, since consentInformation is assigned there.
     */
    public static boolean canRequestAds(){
        return consentInformation.canRequestAds();
    }


    /**
     * Resets the stored UMP consent only; the SDK started flag and the ad maps are left as they
     * are.
     */
    public static void consentRevocationReset(){
        consentInformation.reset();
    }


    /**
     * With jsDelegate "ads", funcName onRewardedAdFailedToLoad and args {reward, -1}, the code
     * built is ads.onRewardedAdFailedToLoad('reward','-1').
     */
    private static void callDelegate( String funcName, String[] args ){
        if ( jsDelegate == null || jsDelegate.isEmpty() ) {
            return;
        }

        StringBuilder argsStr = new StringBuilder();
        // Backslashes are escaped first so the escapes added after them are not doubled;
        // String.valueOf turns a null argument into the text null.
        for ( int i = 0; i < args.length; i++ ) {
            // Escape so the value stays inside its single-quoted JS string literal
            String arg = String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            argsStr.append("'" + arg + "'");
            if (i != args.length - 1) {
                argsStr.append(",");
            }
        }
        String argsString = argsStr.toString();

        Log.v( tag, "Applovin callJS:" + funcName + "," + argsString );
        callJS( String.format( "%s.%s(%s)", jsDelegate, funcName, argsString ) );
    }


    private static void callJS( final String code ){
        // Script code must run on the GL thread, so calls from UI-thread callbacks are queued
        // there rather than evaluated directly.
        AppActivity.App.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });
    }
}
