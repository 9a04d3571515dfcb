/*
 * Receives ADM messages through the service-based handler base. Each message becomes a JSON
 * payload with message, title and campaign_id, which is shown as a notification. A delivered event
 * is reported when the ADM helper is initialized. While the app is in the foreground, an open
 * event is reported or the campaign id is queued. Registration callbacks either pass the new
 * registration id to the helper as its token or only log.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.device.messaging.ADMMessageHandlerBase;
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

public class AdmMessageHandler extends ADMMessageHandlerBase {

    /**
     * The no-argument constructor uses the class name as the unique id the base class requires.
     */
    public AdmMessageHandler() {
        this(AdmMessageHandler.class.getName());
    }

    protected AdmMessageHandler(String myOwnUniqueId) {
        super(myOwnUniqueId);
    }

    @Override
    protected void onMessage(Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("----ADM onMessage----").build());
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String message = extras.getString("message");
        // The title comes from notif_name and falls back to title when notif_name is missing or
        // empty; for example, notif_name "" and title "Sale" give "Sale".
        String notif_name = null;
        if (extras.containsKey("notif_name")) {
            notif_name = extras.getString("notif_name");
        }
        if (TextUtils.isEmpty(notif_name)) {
            notif_name = extras.getString("title");
        }

        String campaign_id = extras.getString("campaign_id");
        // A message needs at least a body or a title. campaign_id may still be null and is then
        // passed on as null.
        if (message == null && notif_name == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM push error: msg && title null ").build());
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("campaign_id", campaign_id);
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", message);
            obj.put("title", notif_name);
            obj.put("campaign_id", campaign_id);
            AdmNotificationHelper.showNotification(ContextConstantUtils.getCurrentActivity(), obj.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The application context is set before the checks below, so reporting has a context even
        // when no activity exists.
        ContextConstantUtils.setCurrentContext(getApplication().getApplicationContext());
        if (ContextConstantUtils.getCurrentContext() != null && CGAdmHelper.getInstance().isHelperInitialized()) {
            CGAdmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.delivered, data);
        }

        // In the foreground the push counts as opened at once. With a stored recent user id it is
        // reported with app_focus true; without one, the campaign id is queued for later.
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

    @Override
    protected void onRegistered(String newRegistrationId) {
        // Hand the registration ID for this app instance to the helper.
        CGAdmHelper.getInstance().setToken(newRegistrationId);
    }

    @Override
    protected void onRegistrationError(String error) {
        // There was an error during the attempt to register for ADM
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM onRegistrationError: " + error).build());
    }

    @Override
    protected void onUnregistered(String registrationId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM onUnregistered: " + registrationId).build());
    }
}
