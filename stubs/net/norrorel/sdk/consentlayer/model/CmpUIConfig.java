/*
 * Stand-in for the consent layer SDK's UI settings.
 */
package net.norrorel.sdk.consentlayer.model;

public final class CmpUIConfig {

    public static final CmpUIConfig INSTANCE = new CmpUIConfig();

    private boolean activityPreventBackPress;

    public void setActivityPreventBackPress(boolean prevent) {
        activityPreventBackPress = prevent;
    }

    public boolean isActivityPreventBackPress() {
        return activityPreventBackPress;
    }
}
