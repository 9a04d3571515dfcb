/*
 * Stand-in for the consent layer SDK's callback of the same name.
 */
package net.norrorel.sdk.common.callbacks;

import net.norrorel.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

public interface OnButtonClickedCallback {

    void onButtonClicked(CmpButtonEvent event);
}
