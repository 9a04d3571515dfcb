/*
 * Tests the ADM push path through the message handlers, the notification tap receiver and
 * CGAdmHelper, against PushTestBase's local server. A message arriving in background becomes a
 * notification whose tap broadcasts to ADMNotificationReceiver. In foreground it goes to the
 * listener instead. Deliveries and opens are checked as BI events. Opens made while no user is
 * stored wait in the helper's customQueue until login, when they are sent along with the
 * registration.
 */
package com.caltanix.sdk.caffeine.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.caffeine.PushTestBase;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

public class AdmPushTest extends PushTestBase {

    /**
     * An ADM message intent with its title, message and campaign_id extras.
     */
    private static Intent message(String title, String body, String campaignId) {
        return new Intent().putExtra("title", title).putExtra("message", body).putExtra("campaign_id", campaignId);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The campaigns waiting for a known user, oldest first. */
    private static List<String> queued() {
        // null until the helper queues its first campaign, since PushTestBase resets it to null.
        Deque<String> queue = ReflectionHelpers.getField(CGAdmHelper.getInstance(), "customQueue");
        return queue == null ? List.of() : List.copyOf(queue);
    }

    private void knownUser() {
        // With this key stored, opens are reported at once; without it they are queued, as the
        // tests below show.
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "u1");
    }

    @Test
    public void backgroundMessageIsNotifiedAndItsDeliveryReportedOnceTheHelperIsReady() throws Exception {
        // Stopping the activity puts the app in background, so messages become notifications.
        controller.pause().stop();
        // c0 arrives through the service before startAdm. It is still notified, but no delivery
        // event for it reaches the server.
        Robolectric.buildService(AdmMessageHandler.class, message("Boss", "Early bird", "c0")).create().startCommand(0, 1);
        await(() -> notifications().size() == 1);
        startAdm();
        new AdmMessageJobHandler().onMessage(app, message("Boss", "Your crew is back", "c1"));

        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            assertEquals("Boss", notification.extras.getString(Notification.EXTRA_TITLE));
            ShadowPendingIntent tap = shadowOf(notification.contentIntent);
            assertTrue(tap.isBroadcast());
            assertTrue((tap.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0); // required from Android 12 on
            // The tap broadcasts to ADMNotificationReceiver and carries the shown text as its
            // notification extra.
            assertEquals(new ComponentName(app, ADMNotificationReceiver.class), tap.getSavedIntent().getComponent());
            assertEquals(notification.extras.getString(Notification.EXTRA_TEXT), tap.getSavedIntent().getStringExtra("notification"));
        }
        JSONObject event = nextEvent();
        assertEquals("delivered", event.getString("event"));
        assertEquals("c1", event.getJSONObject("properties").getString("campaign_id"));
        // Exactly one event arrives, c1's delivery.
        assertTrue(noMoreRequests());
    }

    @Test
    public void foregroundMessageGoesToTheListenerAndIsReportedOpenOrQueued() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        startAdm();
        knownUser();
        // A message without title or body brings neither a listener call nor a notification.
        new AdmMessageJobHandler().onMessage(app, new Intent().putExtra("campaign_id", "c0"));
        new AdmMessageJobHandler().onMessage(app, message("Boss", "Your crew is back", "c1"));

        // In foreground the listener gets channel amazon, isInForeground true and the extras as
        // JSON, and nothing is notified.
        assertEquals(List.of("amazon true {\"campaign_id\":\"c1\",\"message\":\"Your crew is back\",\"title\":\"Boss\"}"), heard);
        assertTrue(notifications().isEmpty());
        // The two events may arrive in either order, so they are compared as a set. app_focus is
        // absent from the delivery and true for the foreground open.
        assertEquals(Set.of("delivered c1 null", "open c1 true"), Set.of(describe(nextEvent()), describe(nextEvent())));

        // Waits until the helper has logged answers to both flushes before the stored user is
        // removed, so that earlier handling is over first.
        await(() -> ShadowLog.getLogsForTag(CGAdmHelper.LOG_TAG).stream()
                .filter(log -> log.msg.contains("events flushed, request:")).count() == 2); // both answered
        LocalStorageUtils.wipe(app, "CONTEXT_UTILS_RECENTLY_USERID");
        // With the user gone, c2's open is queued instead of sent, and only its delivery reaches
        // the server. A null title does not stop the delivery.
        new AdmMessageJobHandler().onMessage(app, message(null, "Raid tonight", "c2"));
        assertEquals("delivered c2 null", describe(nextEvent()));
        assertTrue(noMoreRequests());
        assertEquals(List.of("c2"), queued());
    }

    private static String describe(JSONObject event) throws Exception {
        JSONObject properties = event.getJSONObject("properties");
        return event.getString("event") + " " + properties.getString("campaign_id") + " " + properties.opt("app_focus");
    }

    @Test
    public void tapWithoutListenerIsStoredForTheReplayOpensTheGameAndQueuesTheCampaign() throws Exception {
        controller.pause().stop();
        new AdmMessageJobHandler().onMessage(app, message("Boss", "Your crew is back", "c1"));
        // Sending the tap's broadcast and running the main looper lets the receiver handle it as a
        // background tap.
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // With no listener, the tap starts AppActivity, sets push_reback_open and, once handled,
        // queues c1, since no user is stored.
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(app, AppActivity.class), started.getComponent());
        assertTrue(LocalStorageUtils.retrieve(app, "push_reback_open", false));
        await(() -> queued().equals(List.of("c1")));
        assertEquals(List.of("c1"), queued());
        // The stored tap is replayed to the first listener on channel google, with the message
        // text as payload.
        CGCaffeine.registerPushNotificationListener(listener);
        assertEquals(List.of("google false Your crew is back"), heard);
    }

    @Test
    public void tapWithListenerIsHandedOnAndReportedOpen() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        knownUser();
        Intent tap = new Intent(app, ADMNotificationReceiver.class).putExtra("notification", "Your crew is back")
                .putExtra("campaign_id", "c1").putExtra("package_name", app.getPackageName());
        new ADMNotificationReceiver().onReceive(app, tap);

        // The receiver calls the listener with channel amzon, isInForeground true and the
        // notification text. With a known user it reports the open at once, with app_focus false.
        assertEquals(List.of("amzon true Your crew is back"), heard);
        assertEquals("open c1 false", describe(nextEvent()));
    }

    @Test
    public void registrationReachesTheServerOnceTheUserLogsInAfterTheQueuedCampaigns() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        startAdm();
        String token = new ADM(app).getRegistrationId();
        // Two campaigns are queued before any user is stored. Logging in with a stored user sends
        // them as opens, in queue order, next to the registration.
        CGAdmHelper.getInstance().writeCustomQueue(app, "c1");
        CGAdmHelper.getInstance().writeCustomQueue(app, "c2");
        knownUser();
        CGCaffeine.getInstance().onUserLogin("u1");

        String register = null;
        List<String> opened = new ArrayList<>();
        // The registration and the two opens may interleave, so the three requests are told apart
        // by their path.
        for (int i = 0; i < 3; i++) {
            String request = nextRequest();
            String body = request.substring(request.indexOf(' ') + 1);
            if (request.startsWith("/register ")) {
                register = body;
            } else {
                opened.add(describe(new JSONObject(body)));
            }
        }
        assertEquals(List.of("open c1 false", "open c2 false"), opened);
        JSONObject registration = new JSONObject(register);
        // The registration carries the ADM token, the user as funplus_id and a 32-hex-digit s.
        assertEquals(token, registration.getString("push_token"));
        assertEquals("u1", registration.getString("funplus_id"));
        assertTrue(registration.getString("s").matches("[0-9a-f]{32}"));
        // The listener hears the outcome only after the server answers, hence the wait.
        await(() -> heard.size() == 1);
        assertEquals(List.of("registered true " + token), heard);

        // With the server failing, another login reports registered false with the same token.
        status = 500;
        CGCaffeine.getInstance().onUserLogin("u1");
        await(() -> heard.size() == 2);
        assertEquals("registered false " + token, heard.get(1));
    }
}
