/*
 * Stand-in for the AppLovin SDK's settings: kept, and shown by the mediation debugger.
 */
package com.applovin.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AppLovinSdkSettings {

    boolean muted;
    final Map<String, String> extraParameters = new TreeMap<>();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
