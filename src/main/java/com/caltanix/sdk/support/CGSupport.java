/*
 * Loads the optional support helpers named in the config and passes the host module's lifecycle
 * and user events on to each helper that initialised. initialize reads the "adapters" array and
 * maps each name to a helper class by naming convention. It then fetches that class's singleton
 * through reflection and keeps it in supportHelpers only if the helper's initialize did not throw.
 * The forwarding methods iterate that map, so no helper receives events before initialize has run.
 * openSupportMethod calls a no-argument method on a helper by name, whether or not that helper was
 * initialised.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {
    private static final String LOG_TAG = CGSupport.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.35.0",
            0);
    private static final CGSupport instance;
    /**
     * Static and created in the static block before the instance, so initialize can log from its
     * first line.
     */
    private static CGLogUtil mLogUtil;
    /**
     * Keyed by the lower-cased name after aliasing: "rate" is stored under "rating" and "bot"
     * under "robot". isHelperEnabled looks up these same keys.
     */
    private Map<String, BaseSupportHelper> supportHelpers = new HashMap<>();
    private CGSupport() {
    }
    public static CGSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        JSONArray adapterNames = config.getJSONArray("adapters");
        for (int i = 0; i < adapterNames.length(); i++) {
            // The root locale keeps lower-casing independent of the device language, so names
            // match the config keys and package segments.
            String adapterName = adapterNames.getString(i).toLowerCase(Locale.ROOT);
            // The config section is read by the name before aliasing, so an adapter listed as
            // "Rate" needs its settings under "rate". This call sits outside the try, so a missing
            // section aborts initialize with moduleInitialized still false.
            JSONObject adapterConfig = config.getJSONObject(adapterName);
            if ("rate".equals(adapterName)) {
                adapterName = "rating";
            }
            if ("bot".equals(adapterName)) {
                adapterName = "robot";
            }
            // A failing helper is logged and left out of the map, and the loop goes on with the
            // remaining adapters.
            try {
                BaseSupportHelper helper = getHelper(adapterName);
                helper.initialize(adapterConfig);
                supportHelpers.put(adapterName, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Support Module initialize failed")
                        .build());
            }
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + supportHelpers.keySet())
                .build());

        // Set even when every helper failed, which is why isHelperEnabled also checks map
        // membership.
        moduleInitialized = true;
    }

    /**
     * Applies no aliasing, so openSupportMethod with "rate" looks for CGRateHelper in a rate
     * package instead of the rating helper.
     */
    private static BaseSupportHelper getHelper(String helperName) {
        helperName = helperName.toLowerCase(Locale.ROOT);
        // Class name from the helper name, e.g. "rating" gives
        // com.caltanix.sdk.support.rating.CGRatingHelper. An empty name throws
        // StringIndexOutOfBoundsException.
        String helperClassName = String.format(
                "com.caltanix.sdk.support.%s.CG%c%sHelper",
                helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // If the loaded class is not a BaseSupportHelper, the cast throws ClassCastException.
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(helperClassName, "getInstance", null);
    }


    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void onStart() {
        // Iteration follows HashMap order, not the order of the adapters array, and the other
        // forwarding methods do the same.
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String user) {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onUserLogin(user);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String user) {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onNewUser(user);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helper : supportHelpers.keySet()) {
            supportHelpers.get(helper).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHelperEnabled(String helperType) {
        // Expects the aliased key, so "rate" returns false even while the rating helper is active.
        return isModuleInitialized() && supportHelpers.containsKey(helperType);
    }

    /**
     * getMethod finds only public methods with no parameters. The three reflection exceptions are
     * printed and swallowed, but unchecked exceptions from getHelper, such as
     * StringIndexOutOfBoundsException for an empty name, are not caught.
     */
    public static void openSupportMethod(String helperType, String methodName) {
        try {
            BaseSupportHelper helper = getHelper(helperType);
            helper.getClass().getMethod(methodName).invoke(helper);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    static {
        // The logger is built before the instance, so both static fields are set by the time
        // getInstance can be called.
        mLogUtil = new CGLogUtil("support", LOG_TAG);
        instance = new CGSupport();
    }
}
