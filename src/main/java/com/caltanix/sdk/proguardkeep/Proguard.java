package com.caltanix.sdk.proguardkeep;

/**
 * Marks the SDK types that shrinking must keep under their names (they are called by name).
 */
public interface Proguard {
}
