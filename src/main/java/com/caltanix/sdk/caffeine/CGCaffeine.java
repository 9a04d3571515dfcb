/*
 * Runs the push-notification module as one shared instance. initialize reads a JSON config to
 * settle the registration URL and to load one helper per listed adapter by reflection. The
 * lifecycle calls onStart and onUserLogin are then passed on to every loaded helper. The
 * registration URL comes from caffeine_server_url, else from the first entry of
 * mobile_domain_list, and is replaced whenever the domain connectivity check reports a working
 * domain. A static push listener is shared with the receivers in the adm package, which read it
 * through getNotificationListener; registering it first replays any payload stored while no
 * listener existed, and onDestroy clears it.
 */
package com.caltanix.sdk.caffeine;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manage Caffeine's Logic
 */
public class CGCaffeine extends BaseModule {

    private final static String LOG_TAG = CGCaffeine.class.getSimpleName();
    private final static String SUB_MODULE_VERSION =
            String.format(Locale.getDefault(),"%s.%s", "7.0.35.0", 0);

    /**
     * Path segment appended to a chosen domain to form registerUrl.
     */
    private final static String URL_PATH = "register";

    /**
     * Static, so the broadcast receiver and the listener registration share it without holding the
     * module instance. Null means incoming pushes are stored for later replay.
     */
    private static OnReceivePushNotificationListener notificationListener = null;
    private static final CGCaffeine instance = new CGCaffeine();
    private String registerUrl;
    /**
     * Maps each lower-cased adapter name to its helper and is filled only by initialize. onStart
     * and onUserLogin walk it in HashMap order, which is unspecified.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();
    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine", LOG_TAG);

    private CGCaffeine() {
    }


    /**
     * get push listener
     */
    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    public static CGCaffeine getInstance()
    {
        return instance;
    }

    @Override
    public void initialize(JSONObject parameters) throws Exception
    {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(),
                "Module:%s,Version:%s", LOG_TAG,SUB_MODULE_VERSION)).build());
        try {
            // An explicit server URL wins at startup. The first mobile domain fills registerUrl
            // only when this key is absent or empty.
            if(parameters.has("caffeine_server_url")){
                registerUrl = parameters.getString("caffeine_server_url");
            }

            if(parameters.has("mobile_domain_list")){
                JSONArray mobileDomain = parameters.getJSONArray("mobile_domain_list");
                List<String> domainList = new ArrayList<>();

                for (int i = 0; i < mobileDomain.length(); i++){
                    domainList.add(mobileDomain.getString(i));
                }

                if(domainList.size() > 0){
                    if(TextUtils.isEmpty(registerUrl)){
                        registerUrl = StringUtils.supplementingSlash(domainList.get(0)) + URL_PATH;
                    }
                    // The callback may run after initialize has returned. When it reports a
                    // non-empty domain it overwrites registerUrl even if caffeine_server_url was
                    // set; on error the current URL is kept.
                    CGDomainConnectivityInfo connInfo = new CGDomainConnectivityInfo(domainList, CGBaseLogBean.CAFFEINE_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String domain, String wideUrl) {

                            if(error != null){
                                String errJson = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Caffeine DomainConnectivityCheck error:" + errJson);
                            }else if(!TextUtils.isEmpty(domain)){
                                registerUrl = StringUtils.supplementingSlash(domain) + URL_PATH;
                            }
                        }
                    });

                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(connInfo);
                }
            }

            // getJSONArray throws when adapters is missing, which lands in the catch below and
            // leaves the module uninitialized.
            JSONArray adapters = parameters.getJSONArray("adapters");

            for(int i=0;i<adapters.length();i++){

                // Lower-casing makes the adapter name, its own config key and the map key agree,
                // so "ADM" looks up the "adm" object and loads the adm helper.
                String adapterName = adapters.getString(i).toLowerCase(Locale.ROOT);

                // An adapter without its own config block is still initialized, with an empty
                // object.
                JSONObject adapterParameters = new JSONObject();
                if(parameters.has(adapterName)){
                    adapterParameters = parameters.getJSONObject(adapterName);
                }

                BaseCaffeineHelper caffeineHelper = getHelper(adapterName);

                // Each helper is initialized before it is stored, so a helper whose initialize
                // throws is never put in the map.
                caffeineHelper.initialize(adapterParameters);

                caffeineHelpers.put(adapterName,caffeineHelper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + caffeineHelpers.keySet()).build());
            // Set only after every adapter has loaded. If any adapter fails, helpers stored before
            // it stay in the map, but isHelperEnabled still reports false for all of them.
            moduleInitialized = true;

        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Caffeine module initialize failed").build());
        }
    }


    /**
     * Needs a current activity, because its package name forms the storage key. A payload saved by
     * the ADM receiver under "<package>_push" is delivered once with channel "google" and
     * isInForeground false, then wiped. Only after that is the listener stored for future pushes.
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {

        Activity activity = ContextConstantUtils.getCurrentActivity();

        String packageName = activity.getPackageName();
        String push = "_push";
        String key = packageName + push;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("read notification: " + key).build());

        String savedPush = LocalStorageUtils.retrieve(activity, key,null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("read saved_push: " + savedPush).build());

        if (savedPush != null) {
            listener.onReceivePushNotification("google", false,  savedPush);
            LocalStorageUtils.wipe(activity, key);
        }

        CGCaffeine.notificationListener = listener;
    }

    @Override
    public boolean isUserLoginRequired()
    {
        return false;
    }

    @Override
    public boolean isHelperEnabled(String helperName)
    {
        // True only when initialize completed and the name matches a lower-cased adapter key, so
        // "ADM" never matches.
        return this.isModuleInitialized() && caffeineHelpers.containsKey(helperName);
    }

    /**
     * Resolves a helper by naming convention: adapter "adm" maps to class
     * com.caltanix.sdk.caffeine.adm.CGAdmHelper and its static getInstance. An empty name
     * throws from charAt(0).
     */
    private BaseCaffeineHelper getHelper(String adapterName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        adapterName = adapterName.toLowerCase(Locale.ROOT);
        return (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(String.format(
                Locale.getDefault(),
                "com.caltanix.sdk.caffeine.%s.CG%c%sHelper",
                adapterName,
                Character.toUpperCase(adapterName.charAt(0)),
                adapterName.substring(1)
        ), "getInstance", null);
    }

    @Override
    public void onStart() {
        for(String key : caffeineHelpers.keySet() ){
            BaseCaffeineHelper caffeineHelper = caffeineHelpers.get(key);
            caffeineHelper.onStart();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for(String key : caffeineHelpers.keySet() ){
            BaseCaffeineHelper caffeineHelper = caffeineHelpers.get(key);
            caffeineHelper.onUserLogin(userId);
        }
    }

    public String getRegisterUrl(){
        return registerUrl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity currentActivity = null;
        // Only this request code is handled. The listener then receives whether notifications are
        // currently enabled for the current activity.
        if (requestCode == 11334) {
            if (this.notificationListener != null) {
                currentActivity = ContextConstantUtils.getCurrentActivity();
                boolean res = DeviceUtils.isNotificationEnabled(currentActivity);
                this.notificationListener.onNotificationAuthorizationStatus(res);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, the ADM receiver finds no listener and stores incoming payloads for replay
        // instead.
        if (notificationListener != null) {
            notificationListener = null;
        }
    }

    /*
     * Push listener for mi,google,huawei... Caffein features
     * A push listener example:
     * CGCaffeine.registerPushNotificationListener(new CGCaffeine.OnReceivePushNotificationListener() {
     *     @Override
     *     public void onReceivePushNotification(String notificationChannel, boolean isInForeground, String payload) {
     *          ....
     *     }
     *
     *     @Override
     *     public void onNotificationAuthorizationStatus(boolean isAuthorized) {
     *          ...
     *     }
     *
     *     @Override
     *     public void onPushRegisterReady(boolean is_success, String registerId) {
     *          ...
     *     }
     *
     *     @Override
     *     public void onPushNotificationClickBack(String notificationChannel){
     *          ...
     *     }
     *  }
     */
    public interface OnReceivePushNotificationListener extends Proguard{

        /**
         * isInForeground is false for payloads replayed from storage, and payload is the raw
         * stored or received string.
         */
        void onReceivePushNotification(String notificationChannel, boolean isInForeground, String payload);

        void onNotificationAuthorizationStatus(boolean isAuthorized);

        void onPushRegisterReady(boolean is_success, String registerId);

        void onPushNotificationClickBack(String notificationChannel);
    }
}
