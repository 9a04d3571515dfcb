/*
 * Bridges an app-rating helper to a Unity callback. setDelegate stores the callback and registers
 * a listener with CGRatingHelper. The show, theme, store and review methods forward to that
 * helper. Each rating event comes back as a small JSON string sent through UnitSendMessage.
 * setDelegate should run before the rating UI is shown, because events that reach UnitSendMessage
 * while callBack is null are dropped.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

public class CGAppRateWrapper {
    private static String LOG_TAG ="CGAppRateWrapper";

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s",unityCallBack!=null?"non-null":"null"));
        CGAppRateWrapper.callBack = unityCallBack;
        // Each call registers a new RatingDelegate instance with the helper singleton, rather than
        // reusing an earlier one.
        CGRatingHelper.getInstance().registerRateListener(new RatingDelegate());
    }

    public static void setGameObject(String obj) {

    }

    private static CGSDKUnityCallBack callBack;

    /**
     * Turns each rating action into JSON with callback_function_name and message keys; for example
     * onRateAction("5") yields {"callback_function_name":"OnAppRateClickRate","message":"5"}, and
     * only the function name differs between the three actions.
     */
    static class RatingDelegate implements CGRatingHelper.OnAlertToRateListener {
        public RatingDelegate() {
        }

        @Override
        public void onRateAction(String params) {
            JsonObject json = new JsonObject();
            json.addProperty("callback_function_name", "OnAppRateClickRate");
            json.addProperty("message", params);
            UnitSendMessage(json.toString());
        }

        @Override
        public void onFeedbackAction(String params) {
            JsonObject json = new JsonObject();
            json.addProperty("callback_function_name", "OnAppRateClickFeedback");
            json.addProperty("message", params);
            UnitSendMessage(json.toString());
        }

        @Override
        public void onCloseUIAction(String params) {
            JsonObject json = new JsonObject();
            json.addProperty("callback_function_name", "OnAppRateClickClose");
            json.addProperty("message", params);
            UnitSendMessage(json.toString());
        }
    }

    public static void showAppRate() {
        // The current activity must be non-null, since its package name is read here before the
        // helper is called; gotoAppStore has the same requirement.
        CGRatingHelper.getInstance().showRateAlert(ContextUtils.getCurrentActivity().getPackageName());
    }

    public static void setTheme(String theme) {
        CGRatingHelper.getInstance().setRateTheme(theme);
    }

    public static void gotoAppStore() {
        CGRatingHelper.getInstance().gotoRating(ContextUtils.getCurrentActivity().getPackageName());
    }

    public static void inAppReview() {
        // Unlike showAppRate and gotoAppStore, this passes the activity itself rather than its
        // package name.
        CGRatingHelper.getInstance().inAppReview(ContextUtils.getCurrentActivity());
    }

    public static void UnitSendMessage(String message) {
        final String result = message;
        // callBack is read inside run(), so the callback used is whatever setDelegate last stored
        // when the Runnable executes, not when it was queued; with no callback the message is
        // logged and then dropped.
        CGSdkWrapper.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                if(callBack != null) {
                    callBack.onCommonResult(result);
                }
            }
        });
    }

}
