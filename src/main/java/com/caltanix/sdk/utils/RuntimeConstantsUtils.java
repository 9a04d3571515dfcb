/*
 * Reports the JVM's default locale, either as a bare language code or as a full language tag.
 */
package com.caltanix.sdk.utils;

import java.util.Locale;

public class RuntimeConstantsUtils {

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }
}
