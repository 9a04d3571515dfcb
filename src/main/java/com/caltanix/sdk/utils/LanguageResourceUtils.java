package com.caltanix.sdk.utils;

/**
 * The language the game is set to, once it is.
 */
public class LanguageResourceUtils {

    /**
     * Static and never stored, so it is unset again after a process restart.
     */
    private static SystemUtil.CGLanguage gameLanguage;

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        gameLanguage = language;
    }

    /** The game language's tag, null while none is set. */
    public static String getGameLanguageCode() {
        // Null while no language is set.
        return gameLanguage != null ? gameLanguage.getCode() : null;
    }
}
