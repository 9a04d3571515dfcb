/*
 * Stand-in for the consent layer SDK's callback of the same name.
 */
package net.norrorel.sdk.common.callbacks;

public interface OnNotOpenedCallback {

    void onConsentLayerNotOpened();
}
