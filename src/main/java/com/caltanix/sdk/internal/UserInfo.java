package com.caltanix.sdk.internal;

/**
 * A user of the SDK: its id, the game's own id for it when the game has one, and its game server.
 */
public class UserInfo {

    private final String uid;
    private final String gameUserId;
    private final String gameServerId;

    public UserInfo(String uid, String gameUserId) {
        // Leaves the server id null.
        this(uid, gameUserId, null);
    }

    /**
     * Any field may be null. ContextConstantUtils passes null when nothing is stored.
     */
    public UserInfo(String uid, String gameUserId, String gameServerId) {
        this.uid = uid;
        this.gameUserId = gameUserId;
        this.gameServerId = gameServerId;
    }

    public String getUid() {
        return uid;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    // The game's name, levels, payer state and email of the user reach the SDK only through its
    // core, which is not in this app: they are unknown here.

    public String getGameUserName() {
        return null;
    }

    public String getVipLevel() {
        return null;
    }

    public String getLevel() {
        return null;
    }

    /**
     * Every user reads as not paying.
     */
    public boolean isPaidUser() {
        return false;
    }

    /**
     * Callers always get null from these, so they must handle it.
     */
    public String getEmail() {
        return null;
    }
}
