/*
 * Handles a broadcast carrying an ADM push. It hands the payload to the module's listener when one
 * exists and the package matches; otherwise it saves the payload so
 * registerPushNotificationListener can replay it on the next start. It then always brings the
 * app's launcher activity to the front. One second later it either reports an open event for the
 * campaign or queues the campaign id through the ADM helper.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ADMNotificationReceiver extends BroadcastReceiver {

    private static String TAG = "ADMNotificationReceiver";

    /**
     * Resolves the launcher activity by querying the MAIN/LAUNCHER activities of the package and
     * taking the class name of the first result.
     */
    private String getLauncherActivityName(String packageName, Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setPackage(packageName);
        intent.addCategory("android.intent.category.LAUNCHER");
        ResolveInfo resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0).iterator().next();
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        } else
            return null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive ADM notification listener is: " + listener).build());

        final String message = intent.getStringExtra("notification");
        final String packName = intent.getStringExtra("package_name");
        final String campaign_id = intent.getStringExtra("campaign_id");
        String currentpck = "";
        if (ContextConstantUtils.getCurrentActivity() != null) {
            currentpck = ContextConstantUtils.getCurrentActivity().getPackageName();
        }

        if (listener != null) {

            // A payload addressed to another package is dropped here rather than stored.
            if (packName != null && packName.equals(currentpck)) {
                listener.onReceivePushNotification("amzon", ContextConstantUtils.getIsAppInForeground(), message);
            }

        } else {
            // It's possible to receive notification when app is terminated
            // So, save data to file and let caffeine initialization module read it and deal with it.
            LocalStorageUtils.save(context, "push_reback_open", true);
            // The key is the payload's package_name extra plus "_push".
            // registerPushNotificationListener reads "<current package>_push", so replay happens
            // only when the two package names match.
            LocalStorageUtils.save(context, packName + "_push", message);

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("save ADM notification: " + packName + "_push").build());
        }
        ComponentName cn = new ComponentName(context.getPackageName(), getLauncherActivityName(context.getPackageName(), context));
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(cn);
        // NEW_TASK is required because a broadcast receiver's context is not an activity.
        launchIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, launchIntent);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM dispatch notification: " + message).build());

        // Each call starts a new Timer thread for this delayed task. With a stored user id it
        // reports an open with app_focus false; otherwise it only queues the campaign id. Nothing
        // happens when there is no campaign_id.
        new Timer().schedule(new TimerTask() {
            public void run() {
                if (campaign_id != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("campaign_id", campaign_id);
                    data.put("app_focus", false);

                    String pre_uid = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
                    if (pre_uid != null) {
                        CGAdmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, data);

                    } else {
                        CGAdmHelper.getInstance().writeCustomQueue(context, campaign_id);
                    }
                }
            }
        }, 1000); // run once after 1000 ms

    }

    /**
     * Logs the call and skips a null intent; otherwise it starts the activity with the given
     * context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
