/*
 * Base of an SDK module. Subclasses must supply initialize, onStart, onUserLogin and the two
 * queries. Every lifecycle, user and referrer hook has an empty default that a subclass may
 * override.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * An SDK module: initialized from its settings, then told of the app's lifecycle and its user.
 */
public abstract class BaseModule {

    /**
     * Starts false and nothing here sets it, so isModuleInitialized reports true only once a
     * subclass, for example in its initialize, sets it.
     */
    protected boolean moduleInitialized = false;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public abstract void initialize(JSONObject parameters) throws Exception;

    public abstract boolean isUserLoginRequired();

    public abstract boolean isHelperEnabled(String helperName);

    public abstract void onStart();

    public abstract void onUserLogin(String userId);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onUserLogout() {
    }

    public void onNewUser(String userId) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }
}
