package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * A support service helper of the support module (one per adapter), told of the app's lifecycle
 * and its user.
 */
public abstract class BaseSupportHelper {

    /**
     * Unlike BaseModule, there is no initialized flag here. Only initialize and
     * isUserLoginRequired must be overridden.
     */
    public abstract void initialize(JSONObject parameters) throws Exception;

    public abstract boolean isUserLoginRequired();

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * A no-op by default, where BaseModule makes subclasses implement it.
     */
    public void onUserLogin(String userId) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onUserLogout() {
    }

    public void onNewUser(String userId) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
