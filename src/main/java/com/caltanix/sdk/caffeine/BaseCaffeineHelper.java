package com.caltanix.sdk.caffeine;

import org.json.JSONObject;

/**
 * A push service helper of the Caffeine module (one per adapter), ready once it has its token.
 */
public abstract class BaseCaffeineHelper {

    /**
     * Nothing here sets it, so it reads false until a subclass does.
     */
    protected boolean helperInitialized = false;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject parameters) throws Exception;

    /**
     * Unlike initialize and onUserLogin, subclasses need not override this.
     */
    public void onStart() {
    }

    public abstract void onUserLogin(String userId);
}
