package com.caltanix.sdk.caffeine.fcm;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.adm.CGAdmHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * The FCM adapter of the push module: the token comes from Firebase Messaging; its registration,
 * push event reports and campaign queue are those of the ADM helper, under the push type "fcm".
 */
public class CGFcmHelper extends CGAdmHelper {

    /**
     * Created eagerly, so it exists before any initialize call.
     */
    private static final CGFcmHelper instance = new CGFcmHelper();

    public static CGFcmHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject paramsJson) {
        // Runs before the token request, with the current activity, which is null when none has
        // been set.
        getCustomQueue(ContextConstantUtils.getCurrentActivity());
        // The token arrives later. When initialize returns, none is set yet.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    setToken(task.getResult());
                } else {
                    // A failed request is only logged and not retried, so no token is set.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e)
                            .logs("FCM token not obtained: " + task.getException())
                            .build());
                }
            }
        });
    }

    @Override
    protected String pushType() {
        // Passed as the push type to the inherited registration and reports.
        return "fcm";
    }
}
