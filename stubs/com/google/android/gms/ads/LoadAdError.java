/*
 * Stand-in for Google Mobile Ads' load error: an AdError from an ad request.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
