package com.caltanix.sdk.typecollection;

/**
 * Events sent one by one to the BI endpoint, filed under the push tag and signed with its key.
 */
public enum BiSingleEventName {
    /**
     * All constants share one tag and one key.
     */
    open, delivered;

    private static final String TAG = "caffeine";
    private static final String KEY = "YOUR_BI_KEY_HERE";

    public String getTag() {
        return TAG;
    }

    public String getKey() {
        return KEY;
    }
}
