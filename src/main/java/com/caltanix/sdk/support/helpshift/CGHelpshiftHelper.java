package com.caltanix.sdk.support.helpshift;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;
import com.helpshift.activities.HSDebugActivity;
import com.helpshift.activities.HSMainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CGHelpshiftHelper extends BaseSupportHelper
        implements HelpshiftEventsListener {

    private static final String LOG_TAG = CGHelpshiftHelper.class.getSimpleName();

    private static final String SUB_MODULE_VERSION = String.format("%s.%s","7.0.35.0",0);


    private static boolean isSendGameUid = false;

    private static final CGHelpshiftHelper instance;

    static {
        instance = new CGHelpshiftHelper();
    }

    private boolean ismoduleInitialized = false;

    private Delegate mDelegate;

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    private ArrayList<String> mTags;

    private int mContactUsType = 0;

    public static String HELPSHFIT_RESET_THEME_DEFAULT = "cg_helpshift_reset_theme";

    private String mCustomTheme;


    private static final String SERVER_COUNT = "server_count";


    private Locale mCurLocale;


    private static String hsAppId;

    private static String hsAppKey;

    private static String hsDomain;

    private String hsPrefix = "";

    private boolean isDebugOpen = false;

    @Override
    public void onEventOccurred(@NonNull String type, Map<String, Object> metadata) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                .className(LOG_TAG)
                .methodName("onEventOccurred")
                .logLevel(CGLog.LogLevel.d)
                .logs("onEventOccurred:"+type).build());
        switch (type){
            case "receivedUnreadMessageCount":
                int count = (int)metadata.get("count");
                boolean isCacheData = (boolean)metadata.get("fromCache");
               if(mDelegate == null){
                   LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                           .className(LOG_TAG)
                           .logLevel(CGLog.LogLevel.e)
                           .logs("mDelegate == null")
                           .build());
                   return;
               }
               if(!isCacheData){
                   LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                           .className(LOG_TAG)
                           .logLevel(CGLog.LogLevel.d)
                           .logs("server"+count)
                           .build());
                   mDelegate.unreadServerCount(count);
               }else{

                   LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                           .className(LOG_TAG)
                           .logLevel(CGLog.LogLevel.d)
                           .logs("local"+count)
                           .build());
                   mDelegate.unreadCacheCount(count);
               }
                break;
                default:
        }
    }

    @Override
    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason helpshiftAuthenticationFailureReason) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                .className(LOG_TAG)
                .methodName("onUserAuthenticationFailure")
                .logLevel(CGLog.LogLevel.d)
                .logs("helpshiftAuthenticationFailureReason"+helpshiftAuthenticationFailureReason.toString())
                .build());
    }

    @ApiAnnotation(clazz = "CGHelpshiftHelper")
    public void setDelegate(Delegate delegate){
       mDelegate = delegate;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initialize(JSONObject cfgData) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs(String.format("Module:%s,Version:%s\n helpshift library version = %s",LOG_TAG,SUB_MODULE_VERSION,"10.3.0")).build());
        if (ismoduleInitialized){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                    .logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .logs("helpshift ismoduleInitialized = true").build());
            return;
        }

        hsAppId = cfgData.getString("helpshift_app_id");
        hsAppKey = cfgData.getString("helpshift_app_key");
        hsDomain = cfgData.getString("helpshift_domain");

        if(cfgData.has("is_send_game_uid")){
            isSendGameUid = cfgData.getBoolean("is_send_game_uid");
        }

        if(cfgData.has("helpshift_prefix")){
            hsPrefix = cfgData.getString("helpshift_prefix");
        }

        if(cfgData.has("debug")){
            isDebugOpen = cfgData.getBoolean("debug");
        }
        if(cfgData.has("helpshift_show_contactUs_type")){
            mContactUsType = cfgData.getInt("helpshift_show_contactUs_type");
        }
        if (!initHelpshift()) {
            return;
        }
        try{

            String languageCode = LanguageResourceUtils.getGameLanguageCode();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (languageCode == null) {
                    languageCode = Locale.getDefault().toLanguageTag();
                }
            } else {
                if (languageCode == null) {
                    languageCode = Locale.getDefault().getLanguage();
                }
            }

            if (languageCode.equals("zh-CN")){
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
            } else if(languageCode.equals("zh-TW")){
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.TraditionalChinese);
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                    .logLevel(CGLog.LogLevel.d)
                    .className(LOG_TAG)
                    .logs(String.format("helpshift languagecode:%s",getGameLang())).build());
            Helpshift.setLanguage(getGameLang());
            Helpshift.setHelpshiftEventsListener(this);
            ismoduleInitialized = true;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }


    }


    public boolean initHelpshift(){
        if(ContextConstantUtils.IS_CHINA){
            // Exclude the Helpshift activities from AndroidAutoSize adaptation, if that library is present
            try {
                String cls_manager = "me.jessyan.autosize.external.ExternalAdaptManager";
                String cls_config = "me.jessyan.autosize.AutoSizeConfig";
                Class configClass = Class.forName(cls_config);
                Method getInstance = configClass.getDeclaredMethod("getInstance");
                Object config = getInstance.invoke(null);


                Class managerClass = Class.forName(cls_manager);
                Method getExternalAdaptManager = configClass.getMethod("getExternalAdaptManager");
                Object manager = getExternalAdaptManager.invoke(config);

                Method addCancelAdaptOfActivity = managerClass.getMethod("addCancelAdaptOfActivity",Class.class);

                addCancelAdaptOfActivity.invoke(manager, HSMainActivity.class);
                addCancelAdaptOfActivity.invoke(manager, HSDebugActivity.class);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        Context ctx = ContextConstantUtils.getActiveContext();
        PackageManager packageManager = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) { // null when the manifest declares no meta-data
                screenOrientation = appInfo.metaData.getInt("dd_sdk_helpshift_screen_orientation",ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, Object> helpshiftConfig = new HashMap<>();
        helpshiftConfig.put("enableInAppNotification", true);
        helpshiftConfig.put("screenOrientation", screenOrientation);

        if(VerificationUtils.isSdkVerifyCheckStart()){
            helpshiftConfig.put("enableLogging",true);
        }else{
            helpshiftConfig.put("enableLogging",isDebugOpen);
        }

        int iconId = ResourceUtils.getDrawableId(ctx,"fp__gcm_icon");

        if(iconId > 0){
            helpshiftConfig.put("notificationIcon", iconId);
        }

        int largeIconId = ResourceUtils.getDrawableId(ctx,"fp__gcm_large_icon");

        if(largeIconId > 0){
            helpshiftConfig.put("notificationLargeIcon",largeIconId);
        }

        try {
            helpshiftConfig.put("isForChina", ContextConstantUtils.IS_CHINA);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                    .className(LOG_TAG)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("[Helpshift DEBUG] helpshiftConfig isForChina:%s", ContextConstantUtils.IS_CHINA)).build());
            Helpshift.install(ContextConstantUtils.getApplication(), hsAppId, hsDomain, helpshiftConfig);
        } catch (UnsupportedOSVersionException e) {
            ismoduleInitialized = false;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                    .className(LOG_TAG)
                    .logLevel(CGLog.LogLevel.e).logs(String.format("InstallException:%s", e.getMessage())).build());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setCustomTags(HashMap<String, Object> tags) {

        if (mTags == null) {
            mTags = new ArrayList<>();
        }

        if (tags == null) {
            return;
        }

        mTags.clear();
        for (String key : tags.keySet()) {
            mTags.add(String.format("%s%s",key,tags.get(key)));
        }

    }

    private HashMap<String, Object> getHelpshiftMetadata() {
        HashMap<String, Object> metadata = new HashMap<String, Object>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        metadata.put("Game ID", !TextUtils.isEmpty(hsPrefix)? hsPrefix + "id"+ContextConstantUtils.getGameId():ContextConstantUtils.getGameId());
        metadata.put("Funplus ID", !TextUtils.isEmpty(hsPrefix)? hsPrefix + userInfo.getUid():userInfo.getUid());
        metadata.put("Game Server ID",!TextUtils.isEmpty(hsPrefix)? hsPrefix + "server"+userInfo.getGameServerId():userInfo.getGameServerId());
        metadata.put("Game User ID", !TextUtils.isEmpty(hsPrefix)? hsPrefix + "user"+userInfo.getGameUserId():userInfo.getGameUserId());
        metadata.put("Game User Name", userInfo.getGameUserName());
        metadata.put("Game User VIP Level",userInfo.getVipLevel());
        metadata.put("Game User Level", userInfo.getLevel());
        metadata.put("tags", getTagsData());

        return metadata;
    }

    private String[] getTagsData() {

        ArrayList<String> tagsArr = new ArrayList<>();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        tagsArr.add(RuntimeConstantsUtils.getLanguageTag());
        if(mTags != null){
            tagsArr.addAll(mTags);
        }

        if (userInfo.isPaidUser()) {
            tagsArr.add("Paid User");
        }

        if (userInfo.getVipLevel() != null) {
            tagsArr.add("vip" + userInfo.getVipLevel());
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                .className(LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("[caltanix helpshift]: helpshift getTagsData:%s",tagsArr.toString())).build());
        return tagsArr.toArray(new String[tagsArr.size()]);
    }

    public void setCustomTheme(String customTheme) {
      mCustomTheme = customTheme;
    }

    @Override
    public void onUserLogout() {
        super.onUserLogout();

    }

    @Override
    public void onUserLogin(String uidOrDdopenId) {
        super.onUserLogin(uidOrDdopenId);

        if(!isSendGameUid){

            UserInfo userInfo = ContextConstantUtils.getCurrentUser();
            Map<String, String> userData = new HashMap<>();
            userData.put("userId",uidOrDdopenId);
            String email = userInfo.getEmail();
            userData.put("userEmail", TextUtils.isEmpty(email)?"":email);
            String userName = userInfo.getGameUserName();
            userData.put("userName",!TextUtils.isEmpty(userName) ? userName : "");
            Helpshift.login(userData);
        }

    }

    @ApiAnnotation(clazz = "CGHelpshiftHelper")
    public void showConversation() {

        if (!ismoduleInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                    .className(LOG_TAG)
                    .logLevel(CGLog.LogLevel.e).logs("[caltanix error]: helpshift module isn`t inited").build());
            return;
        }
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            HashMap<String, Object> helpshiftMetadata = this.getHelpshiftMetadata();
            Map<String,Object> config = new HashMap<>();
            config.put("customMetadata",helpshiftMetadata);
            config.put("tags",getTagsData());

            Helpshift.setLanguage(getGameLang());
            Helpshift.showConversation(activity, config);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }


    }


    @ApiAnnotation(clazz = "CGHelpshiftHelper")
    public void showFAQs() {
        if (!ismoduleInitialized) {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                    .className(LOG_TAG)
                    .logLevel(CGLog.LogLevel.e).logs("[caltanix error]: helpshift module isn`t inited").build());

            return;
        }
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            Map<String, Object> config = new HashMap<>();
            switch (mContactUsType){
                case 0:
                    config.put("enableContactUs", "ALWAYS");
                    break;
                case 1:
                    config.put("enableContactUs", "NEVER");
                    break;
                case 2:
                    config.put("enableContactUs", "AFTER_VIEWING_FAQS");
                    break;
                case 3:
                    config.put("enableContactUs", "AFTER_MARKING_ANSWER_UNHELPFUL");
                    break;
            }

            HashMap<String, Object> helpshiftMetadata = this.getHelpshiftMetadata();


            Resources resources = activity.getResources();

            Helpshift.setLanguage(getGameLang());

            config.put("customMetadata", helpshiftMetadata);
            config.put("tags", getTagsData());


            Helpshift.showFAQs(activity,config);
            resetLocale(resources);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void registerDeviceToken(String deviceToken) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                logs("FCM helpshift registerDeviceToken").build());
        Helpshift.registerPushToken(deviceToken);
    }

    public String getGameLang() {
        String languageCode = LanguageResourceUtils.getGameLanguageCode();
        try{
            String code;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (languageCode != null) {
                    code = languageCode;
                } else {
                    code = Locale.getDefault().toLanguageTag();
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                        .className(LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("111code:"+code).build());
            } else {
                if (languageCode != null) {
                    code = languageCode;
                } else {
                    code = Locale.getDefault().getLanguage();
                }
            }

            if (code.equals("zh_CN") || code.equals("zh-CN") || code.contains("zh-Hans")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.SimplifiedChinese);
                return "zh-Hans";
            } else if(code.equals("zh_TW") || code.equals("zh-TW") || code.contains("zh-Hant")) {
                LanguageResourceUtils.setGameLanguage(SystemUtil.CGLanguage.TraditionalChinese);
                return "zh-Hant";
            }

            }catch (NoSuchMethodError e){
                e.printStackTrace();
            }

        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
        }
        return languageCode;
    }

    public static void handlePush(Map<String, String> pushData) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).
                logs("FCM helpshift handlePush").build());
        Helpshift.handlePush(pushData);
    }

    @ApiAnnotation(clazz = "CGHelpshiftHelper")
    public void RequestUnreadMessageCount(boolean callCount) {

        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(@NonNull String type, Map<String, Object> metadata) {
                switch (type){
                    case "receivedUnreadMessageCount":
                        int count = (int)metadata.get("count");
                        boolean isCacheData = (boolean)metadata.get("fromCache");
                        if(mDelegate == null){
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                                    .className(LOG_TAG)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("mDelegate == null")
                                    .build());
                            return;
                        }
                        if(!isCacheData){
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                                    .className(LOG_TAG)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("server"+count)
                                    .build());
                            mDelegate.unreadServerCount(count);
                        }else{
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"helpshift")
                                    .className(LOG_TAG)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("local"+count)
                                    .build());
                            mDelegate.unreadCacheCount(count);

                        }
                        break;
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason helpshiftAuthenticationFailureReason) {
                return;
            }
        });
        Helpshift.requestUnreadMessageCount(callCount);
    }


    Resources getResourcesByLocale(Resources basedResources, String lang) {
        DisplayMetrics metrics = basedResources.getDisplayMetrics();
        android.content.res.Configuration conf = basedResources.getConfiguration();
        if(lang.equals("zh_CN")){
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        }else if(lang.equals("zh_TW")){
            conf.locale = Locale.TRADITIONAL_CHINESE;
        }else{
            conf.locale = new Locale(lang);
        }

        basedResources.updateConfiguration(conf, metrics);
        return basedResources;
    }

    void resetLocale(Resources tempLocale){
        Configuration newConfig = new Configuration(tempLocale.getConfiguration());
        newConfig.locale = mCurLocale;
        new Resources(tempLocale.getAssets(), tempLocale.getDisplayMetrics(), newConfig);
    }


    public interface Delegate {
        void unreadCacheCount(int count);
        void unreadServerCount(int count);
    }

    @Override
    public boolean isUserLoginRequired(){
        return false;
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        if(userInfo == null || !isSendGameUid){
            return;
        }

        Map<String, String> userData = new HashMap<>();
        userData.put("userId",userInfo.getGameUserId());
        String email = userInfo.getEmail();
        userData.put("userEmail", TextUtils.isEmpty(email)?"":email);
        String userName = userInfo.getGameUserName();
        userData.put("userName",!TextUtils.isEmpty(userName) ? userName : "");
        Helpshift.login(userData);
    }
}
