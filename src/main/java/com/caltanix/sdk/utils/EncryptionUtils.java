package com.caltanix.sdk.utils;

public class EncryptionUtils {

    /** The signature of a request to the BI endpoint: md5 of its tag, its timestamp and the key. */
    public static String makeSignature(String tag, String timestamp, String key) {
        // Joined with no separator, so tag "a", timestamp "1" and key "k" hash "a1k".
        return DeviceUtils.md5(tag + timestamp + key);
    }
}
