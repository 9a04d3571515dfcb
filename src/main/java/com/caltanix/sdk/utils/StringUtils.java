package com.caltanix.sdk.utils;

public class StringUtils {

    /** The text with one slash at its end. */
    public static String supplementingSlash(String text) {
        // No second slash is added: "a/" stays "a/", and "a" becomes "a/".
        return text.endsWith("/") ? text : text + "/";
    }
}
