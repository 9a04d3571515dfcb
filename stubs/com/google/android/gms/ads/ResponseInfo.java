/*
 * Stand-in for Google Mobile Ads' response info: the id of the ad response and the adapter that
 * served it.
 */
package com.google.android.gms.ads;

public class ResponseInfo {

    private final String responseId;
    private final String mediationAdapterClassName;

    public ResponseInfo(String responseId, String mediationAdapterClassName) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
