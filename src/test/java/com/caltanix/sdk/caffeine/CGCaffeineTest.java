/*
 * Tests how CGCaffeine starts and how it treats its listener, on PushTestBase's freshly reset
 * state and local server. It covers the adapter picked when the app activity starts, the replay of
 * a push stored before any listener existed, the permission report when the settings screen
 * returns, and the fallback through the list of register domains.
 */
package com.caltanix.sdk.caffeine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.caltanix.sdk.utils.LocalStorageUtils;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.List;

public class CGCaffeineTest extends PushTestBase {

    @Test
    public void startsWithAdmOnAnAmazonInstallAndStaysUninitializedWithAnUnknownAdapter() throws Exception {
        // Funplus.isAmazon reads this installer, so starting the activity runs PushSettings with
        // the ADM adapter.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(CGCaffeine.getInstance().isHelperEnabled("adm"));
        assertFalse(CGCaffeine.getInstance().isHelperEnabled("fcm"));

        // Resets the module so the next initialize starts over. A list holding only an unknown
        // adapter then leaves the module uninitialized.
        startServerAndForgetEarlierPushState();
        CGCaffeine.getInstance().initialize(new JSONObject().put("adapters", new JSONArray().put("nope")));
        assertFalse(CGCaffeine.getInstance().isModuleInitialized());
    }

    @Test
    public void replaysTheStoredPushOnceThenKeepsTheListener() {
        // A push stored under the package name plus _push is handed to the first listener that
        // registers, on channel google with isInForeground false. The second registration hears
        // nothing more.
        LocalStorageUtils.save(app, app.getPackageName() + "_push", "{\"title\":\"Boss\"}");
        CGCaffeine.registerPushNotificationListener(listener);
        CGCaffeine.registerPushNotificationListener(listener);
        assertEquals(List.of("google false {\"title\":\"Boss\"}"), heard);
        assertSame(listener, CGCaffeine.getNotificationListener());
    }

    @Test
    public void reportsTheNotificationPermissionWhenTheSettingsScreenReturns() {
        CGCaffeine.registerPushNotificationListener(listener);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Only request code 11334 triggers a report. Code 7 is ignored, so the two entries come
        // from the two 11334 results, one with notifications off and one with them on.
        CGCaffeine.getInstance().onActivityResult(11334, Activity.RESULT_OK, null);
        CGCaffeine.getInstance().onActivityResult(7, Activity.RESULT_OK, null);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        CGCaffeine.getInstance().onActivityResult(11334, Activity.RESULT_OK, null);
        assertEquals(List.of("authorized false", "authorized true"), heard);
    }

    @Test
    public void registersAtTheFirstListedDomainThatAnswers() throws Exception {
        String closed;
        // Binding port 0 and closing the socket yields a local port with no listener, so the first
        // domain refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        CGCaffeine.getInstance().initialize(new JSONObject().put("adapters", new JSONArray())
                .put("mobile_domain_list", new JSONArray().put(closed).put(url("/"))));
        // Right after initialize, the register URL is the first domain plus /register. It moves to
        // the next domain only once the check of the first one fails, which happens off the
        // calling thread, hence the await.
        assertEquals(closed + "/register", CGCaffeine.getInstance().getRegisterUrl());
        await(() -> url("/register").equals(CGCaffeine.getInstance().getRegisterUrl()));
        assertEquals(url("/register"), CGCaffeine.getInstance().getRegisterUrl());
    }
}
