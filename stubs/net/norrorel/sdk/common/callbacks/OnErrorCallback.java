/*
 * Stand-in for the consent layer SDK's callback of the same name.
 */
package net.norrorel.sdk.common.callbacks;

import net.norrorel.sdk.common.CmpError;

public interface OnErrorCallback {

    void onErrorOccurred(CmpError error, String message);
}
