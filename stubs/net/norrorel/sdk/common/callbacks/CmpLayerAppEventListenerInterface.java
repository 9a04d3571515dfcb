/*
 * Stand-in for the consent layer SDK's listener of the layer's open and close requests.
 */
package net.norrorel.sdk.common.callbacks;

public interface CmpLayerAppEventListenerInterface {

    void onOpenRequest();

    void onCloseRequest();
}
