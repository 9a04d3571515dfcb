/*
 * Base class for the push tests. Before each test it clears the push module's and both helpers'
 * state by reflection, since they are singletons that outlive a test. It also starts a local HTTP
 * server that records every request and answers {} with a status the test can change. The BI
 * endpoint points at this server's /log, so events and registrations land in one queue, which
 * nextRequest, nextEvent and noMoreRequests drain in arrival order.
 */
package com.caltanix.sdk.caffeine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.adm.CGAdmHelper;
import com.caltanix.sdk.caffeine.fcm.CGFcmHelper;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app as started, a local server for the push and BI servers, and a listener that notes what it hears. */
public abstract class PushTestBase extends AppTestBase {

    private HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * This is volatile because the server's thread reads it on each answer. A test sets it to 500
     * to make later requests fail.
     */
    protected volatile int status = 200;
    /**
     * A CopyOnWriteArrayList, because SDK code may call the listener from other threads while the
     * test reads the list.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends one line, such as "google false {...}" or "authorized true", so tests
     * compare plain lists of strings.
     */
    protected final CGCaffeine.OnReceivePushNotificationListener listener = new CGCaffeine.OnReceivePushNotificationListener() {
        public void onReceivePushNotification(String channel, boolean isInForeground, String payload) {
            heard.add(channel + " " + isInForeground + " " + payload);
        }

        public void onNotificationAuthorizationStatus(boolean isAuthorized) {
            heard.add("authorized " + isAuthorized);
        }

        public void onPushRegisterReady(boolean isSuccess, String registerId) {
            heard.add("registered " + isSuccess + " " + registerId);
        }

        public void onPushNotificationClickBack(String channel) {
            heard.add("clicked " + channel);
        }
    };

    @Before
    public void startServerAndForgetEarlierPushState() throws Exception {
        // Clearing the static listener, the module's fields and both helpers' token, user,
        // initialized flag and queue makes each test start as a fresh process would.
        ReflectionHelpers.setStaticField(CGCaffeine.class, "notificationListener", null);
        ReflectionHelpers.setField(CGCaffeine.getInstance(), "moduleInitialized", false);
        ReflectionHelpers.setField(CGCaffeine.getInstance(), "registerUrl", null);
        ReflectionHelpers.setField(CGCaffeine.getInstance(), "caffeineHelpers", new HashMap<>());
        for (CGAdmHelper helper : List.of(CGAdmHelper.getInstance(), CGFcmHelper.getInstance())) {
            ReflectionHelpers.setField(helper, "token", null);
            ReflectionHelpers.setField(helper, "user", null);
            ReflectionHelpers.setField(helper, "helperInitialized", false);
            ReflectionHelpers.setField(helper, "customQueue", null);
        }
        // Drops the context the SDK kept from an earlier test.
        ContextConstantUtils.setCurrentContext(null);
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The queued entry is the path with its query, a space, and the body decoded as UTF-8.
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The status is read on each request, so changing it mid-test affects only later
            // answers.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Events go to this server's /log, which is the form nextEvent expects.
        CGBi.getInstance().setEndpoint(url("/log"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Initializes the push module with ADM, as the app does on an Amazon install, and waits for the token. */
    protected void startAdm() throws Exception {
        CGCaffeine.getInstance().initialize(new JSONObject().put("caffeine_server_url", url("/register"))
                .put("adapters", new JSONArray().put("adm")));
        // The ADM helper finishes initializing after initialize returns, so tests wait for it
        // before sending messages.
        await(() -> CGAdmHelper.getInstance().isHelperInitialized());
    }

    /** The next request to the server: its path and query, a space, its body; null after 10 s. */
    protected String nextRequest() throws InterruptedException {
        String[] request = new String[1];
        // poll does not block, so await repeats it until an entry arrives. The one-element array
        // lets the lambda hand that entry out.
        await(() -> (request[0] = requests.poll()) != null);
        return request[0];
    }

    /** The body of the next request, which must go to the BI endpoint with the push tag and a signature. */
    protected JSONObject nextEvent() throws Exception {
        String request = nextRequest();
        // The path and query must match the BI form exactly: tag caffeine, a numeric timestamp,
        // num=1 and a 32-hex-digit signature. The body after the space is the event JSON.
        if (!request.matches("/log\\?tag=caffeine&timestamp=\\d+&num=1&signature=[0-9a-f]{32} .*")) {
            throw new AssertionError("not a BI event: " + request);
        }
        return new JSONObject(request.substring(request.indexOf(' ') + 1));
    }

    protected boolean noMoreRequests() throws InterruptedException {
        // Runs everything queued on the main looper first, so any work it would trigger has sent
        // its request, then waits 300 ms for a stray one.
        shadowOf(Looper.getMainLooper()).idle();
        return requests.poll(300, TimeUnit.MILLISECONDS) == null;
    }
}
