package com.caltanix.sdk.utils;

public class SystemUtil {

    /** A language the game can be set to, with its language tag. */
    public enum CGLanguage {
        SimplifiedChinese("zh-CN"),
        TraditionalChinese("zh-TW");

        /**
         * The region is part of the tag, so the two Chinese variants stay apart under the one
         * language "zh".
         */
        private final String code;

        CGLanguage(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
