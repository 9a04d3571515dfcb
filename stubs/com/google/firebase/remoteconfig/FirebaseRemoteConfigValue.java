/*
 * Stand-in for Firebase Remote Config's value type: a value as the app reads it.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    /**
     * Only asString here; Firebase's value also has asLong, asBoolean and others.
     */
    String asString();
}
