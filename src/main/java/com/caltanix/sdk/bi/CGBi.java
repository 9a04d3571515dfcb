package com.caltanix.sdk.bi;

/**
 * The BI module: where the SDK's events are sent, as the app's settings give it.
 */
public class CGBi {

    /**
     * Created eagerly. The endpoint stays null until it is set.
     */
    private static final CGBi instance = new CGBi();
    private String endpoint;

    public static CGBi getInstance() {
        return instance;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
