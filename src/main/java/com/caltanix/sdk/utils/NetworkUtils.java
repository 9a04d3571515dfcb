/*
 * Creates the request queue on first use and starts it; synchronized so that concurrent first
 * calls build only one queue. With NoCache, each request goes to the network.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The SDK's one request queue; answers arrive on the main thread.
 */
public class NetworkUtils {

    private static RequestQueue queue;

    public static synchronized <T> Request<T> add(Request<T> request) {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue.add(request);
    }
}
