package com.caltanix.sdk.domain;

import java.util.List;

/**
 * The domains a module can use, in order of preference, and who is told which one answers.
 */
public class CGDomainConnectivityInfo {

    /**
     * Kept as given, not copied, so later changes to the list affect checks.
     */
    final List<String> domains;
    final String module;
    final CGDomainConnectivityCheckCallback callback;

    public CGDomainConnectivityInfo(List<String> domains, String module, CGDomainConnectivityCheckCallback callback) {
        this.domains = domains;
        this.module = module;
        this.callback = callback;
    }
}
