package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error the SDK reports to a callback: a code and a message.
 */
public class CGError {

    private final int code;
    private final String message;

    public CGError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Falls back to the bare message, so that text carries no code.
     */
    public String toJsonString() {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            return message;
        }
    }
}
