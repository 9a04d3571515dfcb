package org.cocos2dx.javascript;

public class Funplus {

    private static final String AMAZON_APP_STORE = "com.amazon.venezia";

    /** Installed from the Amazon app store, as the package manager records the installer. */
    public static boolean isAmazon() {
        return AMAZON_APP_STORE.equals(AppActivity.App.getPackageManager().getInstallerPackageName(AppActivity.App.getPackageName()));
    }
}
