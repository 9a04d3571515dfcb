package com.caltanix.sdk.internal;

/**
 * A user of the SDK: its id, and the game's own id for it when the game has one.
 */
public class UserInfo {

    private final String uid;
    private final String gameUserId;

    public UserInfo(String uid, String gameUserId) {
        this.uid = uid;
        this.gameUserId = gameUserId;
    }

    public String getUid() {
        return uid;
    }

    public String getGameUserId() {
        return gameUserId;
    }
}
