package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

/**
 * Told which domain of a module answers (error null), or why none does.
 */
public interface CGDomainConnectivityCheckCallback {

    /**
     * When error is set, domain and wideUrl are null.
     */
    void domainConnectivityCheckCallback(CGError error, String domain, String wideUrl);
}
