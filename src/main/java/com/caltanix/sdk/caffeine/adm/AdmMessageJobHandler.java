/*
 * Receives ADM messages through the job-based handler base and follows the same steps as
 * AdmMessageHandler, but uses the context the platform passes in instead of the application
 * context. A message with both body and title missing is dropped without the log line the
 * service-based handler writes.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * This class listens on messages from ADM and handles them.
 */
public class AdmMessageJobHandler extends ADMMessageHandlerJobBase
{

    /**
     * This method will get called when this app instance receives a message through ADM.
     */
    @Override
    protected void onMessage(final Context context, final Intent message)
    {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("----ADM onMessage----").build());
        Bundle extras = message.getExtras();
        if (extras == null) {
            return;
        }
        String message_msg = extras.getString("message");
        // notif_name falls back to title when it is missing or empty, so a message with only a
        // title still gets one.
        String notif_name = extras.getString("notif_name");
        if (TextUtils.isEmpty(notif_name)) {
            notif_name = extras.getString("title");
        }
        // When both body and title are missing, processing ends before any notification, report or
        // queue write.
        if (message_msg == null && notif_name == null) {
            return;
        }
        String campaign_id = extras.getString("campaign_id");

        // The payload string passed to AdmNotificationHelper holds campaign_id, message and title.
        // A null value leaves that key out, as org.json put does with null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("campaign_id", campaign_id);
            obj.put("message", message_msg);
            obj.put("title", notif_name);
            AdmNotificationHelper.showNotification(context, obj.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Storing the handler's context lets the helper and storage lookups below run even when no
        // activity is current.
        ContextConstantUtils.setCurrentContext(context);
        Map<String, Object> data = new HashMap<>();
        data.put("campaign_id", campaign_id);
        // The delivered event is reported only once the ADM helper has been initialized; otherwise
        // it is skipped, not queued.
        if (ContextConstantUtils.getCurrentContext() != null && CGAdmHelper.getInstance().isHelperInitialized()) {
            CGAdmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.delivered, data);
        }

        // Only a foreground app treats the push as opened now. A stored recent user id leads to an
        // open report with app_focus true; otherwise the campaign id is queued through
        // writeCustomQueue.
        if (ContextConstantUtils.getCurrentContext() != null && ContextConstantUtils.getIsAppInForeground()) {
            String pre_uid = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentContext(), "CONTEXT_UTILS_RECENTLY_USERID", null);
            if (pre_uid != null) {
                data.put("app_focus", true);
                CGAdmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, data);
            } else {
                CGAdmHelper.getInstance().writeCustomQueue(ContextConstantUtils.getCurrentContext(), campaign_id);
            }

        }

    }

    /**
     * This method will get called when this app instance is occurs an error while attempting to connect with ADM.
     */
    @Override
    protected void onRegistrationError(final Context context, final String errorId)
    {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM onRegistrationError: " + errorId).build());
    }

    /**
     * This method will get called when this app instance successfully registers with ADM.
     */
    @Override
    protected void onRegistered(final Context context, final String registrationId)
    {
        // The registration id becomes the ADM helper's token.
        CGAdmHelper.getInstance().setToken(registrationId);

    }

    /**
     * This method will get called when this app instance successfully un-registers from ADM.
     */
    @Override
    protected void onUnregistered(final Context context, final String oldRegistrationId)
    {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM onUnregistered: " + oldRegistrationId).build());
    }  

}
