/*
 * A Volley POST request whose body is the given string, sent as UTF-8 JSON; the response and
 * errors go to the listeners as with any StringRequest.
 */
package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body and hands on the answer as text.
 */
public class CGStringRequest extends StringRequest {

    private final String body;

    public CGStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Encoded each time Volley asks for the body, with the same charset the content type
        // declares.
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
