package org.cocos2dx.javascript;

import com.caltanix.sdk.ContextConstantUtils;

public class Funplus {

    private static final String AMAZON_APP_STORE = "com.amazon.venezia";

    /** Installed from the Amazon app store, as the package manager records the installer. */
    public static boolean isAmazon() {
        // Needs AppActivity.App set first. An installer that isn't recorded gives null here, which
        // counts as not Amazon.
        return AMAZON_APP_STORE.equals(AppActivity.App.getPackageManager().getInstallerPackageName(AppActivity.App.getPackageName()));
    }

    /** The push and support SDK's current user id. */
    public static String getFpid() {
        return ContextConstantUtils.getCurrentUser().getUid();
    }
}
