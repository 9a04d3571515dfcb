/*
 * Probes a module's domains one at a time with GET requests through the shared queue, moving on
 * only when a request gets no response at all. Modules are kept by name, so a retry walks the list
 * again from the first domain.
 */
package com.caltanix.sdk.domain;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the first domain of a module that answers over HTTP (any status) and reports it to the
 * module's callback; checks again when a module's request has failed.
 */
public class CGDomainConnectivityChecker {

    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    /**
     * Keyed by module name; registering the same module again replaces its info.
     */
    private final Map<String, CGDomainConnectivityInfo> modules = new HashMap<>();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    public void registerDomainConnectivityInfo(CGDomainConnectivityInfo info) {
        modules.put(info.module, info);
        check(info, 0);
    }

    public void retryCheckModuleDomain(String module) {
        CGDomainConnectivityInfo info = modules.get(module);
        if (info != null) {
            check(info, 0);
        }
    }

    private void check(final CGDomainConnectivityInfo info, final int index) {
        // Past the last domain, or at once for an empty list, the callback gets error -1 with a
        // null domain and URL.
        if (index == info.domains.size()) {
            info.callback.domainConnectivityCheckCallback(new CGError(-1, "no domain of " + info.module + " answers"), null, null);
            return;
        }
        final String domain = info.domains.get(index);
        NetworkUtils.add(new StringRequest(Request.Method.GET, domain,
                response -> info.callback.domainConnectivityCheckCallback(null, domain, domain),
                error -> {
                    // An error that carries a network response, such as a 404, still proves the
                    // host answered, so it counts as success; only a missing response moves to
                    // index + 1.
                    if (error.networkResponse != null) {
                        info.callback.domainConnectivityCheckCallback(null, domain, domain);
                    } else {
                        check(info, index + 1);
                    }
                }));
    }
}
