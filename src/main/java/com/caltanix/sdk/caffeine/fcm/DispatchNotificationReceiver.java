/*
 * Dispatches a tapped push notification on one path shared by onReceive and CGTramolineActivity.
 * The JSON goes to the listener or to storage, a delayed task reports the open or queues the
 * campaign, and the app's launch activity is started.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a tapped FCM notification before Android 12. The "notification" extra (the message's
 * data as JSON) goes to the push listener, or is stored for its replay while there is none; the
 * app is opened, and a second later, once it has started, the open is reported (or the campaign
 * queued while no user is known).
 */
public class DispatchNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "DispatchNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatch(context, intent.getStringExtra("notification"));
    }

    static void dispatch(Context context, final String notification) {
        // The application context outlives the calling receiver or activity, so the delayed task
        // and startActivity below can still use it.
        final Context app = context.getApplicationContext();
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("FCM dispatch notification: " + notification).build());
        try {
            // Malformed JSON throws here and skips the listener, the storage and the report,
            // though the app is still opened below.
            JSONObject payload = new JSONObject(notification);
            CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
            if (listener != null) {
                listener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), notification);
            } else {
                // The key is package_name plus "_push"; without package_name, getString throws and
                // nothing is stored.
                LocalStorageUtils.save(app, payload.getString("package_name") + "_push", notification);
            }
            // optString returns the null fallback when campaign_id is missing, which skips the
            // delayed task.
            final String campaignId = payload.optString("campaign_id", null);
            if (campaignId != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // With a stored user id, the open is reported with app_focus false;
                        // without one, the campaign id goes to the helper's custom queue.
                        if (LocalStorageUtils.retrieve(app, "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                            HashMap<String, Object> data = new HashMap<>();
                            data.put("campaign_id", campaignId);
                            data.put("app_focus", false);
                            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, data);
                        } else {
                            CGFcmHelper.getInstance().writeCustomQueue(app, campaignId);
                        }
                    }
                }, 1000);
            }
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e)
                    .logs("FCM notification not dispatched: " + e.getMessage()).build());
        }
        // Reached on both the success and the JSONException paths; NEW_TASK is needed because the
        // context is the application, not an activity.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
