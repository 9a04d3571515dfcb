/*
 * Drives push handling end to end: FirebaseMessaging.deliver injects messages, and each test
 * checks what reaches the server through nextEvent and nextRequest, what the registered listener
 * adds to heard, what the notification manager holds and what waits in the helper's customQueue.
 * Whether the activity has been paused and stopped decides the path. In the background, a data
 * message with a campaign becomes a posted notification whose tap runs through
 * CGTramolineActivity. In the foreground, the message goes straight to the listener. Tests that
 * need the helper itself call startFcm first.
 */
package com.caltanix.sdk.caffeine.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.caffeine.PushTestBase;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.gamemaker5.idlemafia.R;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FcmPushTest extends PushTestBase {

    /**
     * Reads back every notification the shadowed NotificationManager holds, so the checks see
     * exactly what was posted.
     */
    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void startFcm() throws Exception {
        // Points registration at the test server path and enables only the fcm adapter. The helper
        // starts asynchronously, hence the await on isHelperInitialized.
        CGCaffeine.getInstance().initialize(new JSONObject().put("caffeine_server_url", url("/register"))
                .put("adapters", new JSONArray().put("fcm")));
        await(() -> CGFcmHelper.getInstance().isHelperInitialized());
    }

    /** Sends a data message and waits until the service has reported it delivered. */
    private JSONObject deliverData(String data) throws Exception {
        // Wraps the given JSON as the data part of a message, so callers pass only the data
        // object.
        FirebaseMessaging.deliver("{\"data\":" + data + "}");
        JSONObject event = nextEvent();
        assertEquals("delivered", event.getString("event"));
        // Both checks run on every call, so any data message must first yield a delivered event
        // tagged with os fcm.
        assertEquals("fcm", event.getJSONObject("properties").getString("os"));
        return event;
    }

    /** Sends a data message and returns the notification posted for its campaign. */
    private Notification deliverInBackground(String data) throws Exception {
        String campaign = deliverData(data).getJSONObject("properties").getString("campaign_id");
        // A one-element array lets the await lambda keep what it found, since a lambda cannot
        // assign a local variable.
        Notification[] posted = new Notification[1];
        // Matches on the campaign id in quotes inside the notification extra of the content
        // intent, so c1 cannot match c10. Posting is asynchronous, so the lookup repeats until a
        // notification appears.
        await(() -> (posted[0] = notifications().stream().filter(notification -> shadowOf(notification.contentIntent)
                .getSavedIntent().getStringExtra("notification").contains("\"" + campaign + "\"")).findFirst().orElse(null)) != null);
        return posted[0];
    }

    private List<String> adjustLog() {
        // Collects the messages logged under the CGAdjustHelper tag, where the token hand-off
        // shows up.
        return ShadowLog.getLogsForTag("CGAdjustHelper").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void helpshiftMessageIsReportedDeliveredAndNotShown() throws Exception {
        // Pausing and stopping the activity puts the app in the background, the state in which
        // other data messages are posted as notifications.
        controller.pause().stop();
        deliverData("{\"origin\":\"helpshift\",\"title\":\"Support\",\"body\":\"New reply\"}"); // no campaign
        // Apart from the delivered event, nothing is requested and nothing is posted, even though
        // the app is in the background.
        assertTrue(noMoreRequests());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void foregroundMessageGoesToTheListenerAndIsReportedOpenOrQueued() throws Exception {
        startFcm();
        CGCaffeine.registerPushNotificationListener(listener);
        // The saved recent user id is what lets the campaign be reported open; later in this test
        // it is wiped to reach the other branch.
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "u1");
        // This goes through deliver directly rather than deliverData, because the delivered and
        // open events may come in either order and are compared as a set.
        FirebaseMessaging.deliver("{\"data\":{\"campaign_id\":\"c1\",\"payload\":\"{\\\"gift\\\":7}\"}}");
        Set<String> events = Set.of(nextEvent().getString("event"), nextEvent().getString("event"));
        assertEquals(Set.of("delivered", "open"), events);
        await(() -> !heard.isEmpty());
        // Each heard entry reads as source, flag and payload; the flag is true here with the
        // activity running and false in the background tap test.
        assertEquals(List.of("google true {\"gift\":7}"), heard);

        LocalStorageUtils.wipe(app, "CONTEXT_UTILS_RECENTLY_USERID");
        deliverData("{\"campaign_id\":\"c2\"}");
        await(() -> heard.size() == 2);
        // With no user id, the campaign is not reported open but kept in the private customQueue,
        // which is read by reflection.
        assertEquals(List.of("c2"), List.copyOf((Deque<String>) ReflectionHelpers.getField(CGFcmHelper.getInstance(), "customQueue")));
        assertTrue(noMoreRequests());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void backgroundMessagePostsTheNotificationOfItsTypeTappedThroughTheTrampoline() throws Exception {
        controller.pause().stop();
        // Type left uses the plain custom layout with no expanded view, and the untyped message
        // below falls back to the same layout.
        Notification left = deliverInBackground("{\"type\":\"left\",\"campaign_id\":\"c1\",\"title\":\"Boss\",\"body\":\"Crew back\"}");
        assertEquals(R.layout.notification_layout, left.contentView.getLayoutId());
        assertNull(left.bigContentView);
        Notification untyped = deliverInBackground("{\"campaign_id\":\"c2\",\"title\":\"Boss\"}");
        assertEquals(R.layout.notification_layout, untyped.contentView.getLayoutId());
        // full_left gives the banner layout when collapsed and the ex layout when expanded.
        Notification banner = deliverInBackground("{\"type\":\"full_left\",\"campaign_id\":\"c3\",\"body\":\"Raid\"}");
        assertEquals(R.layout.notification_banner_layout, banner.contentView.getLayoutId());
        assertEquals(R.layout.notification_ex_layout, banner.bigContentView.getLayoutId());
        // full_right uses no custom view, so the title and body sit in the standard extras.
        Notification standard = deliverInBackground("{\"type\":\"full_right\",\"campaign_id\":\"c4\",\"title\":\"Boss\",\"body\":\"Crew back\"}");
        assertNull(standard.contentView);
        assertEquals("Boss", standard.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crew back", standard.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Neither the top type nor a left message with no title and no body posts anything, which
        // leaves four notifications for six campaigns.
        deliverData("{\"type\":\"top\",\"campaign_id\":\"c5\",\"title\":\"Boss\"}");
        deliverData("{\"type\":\"left\",\"campaign_id\":\"c6\"}");
        assertTrue(noMoreRequests());
        assertEquals(4, notifications().size());

        // The tap is an activity intent aimed at CGTramolineActivity, carrying the notification
        // JSON along with the package name.
        ShadowPendingIntent tap = shadowOf(left.contentIntent);
        assertTrue(tap.isActivity());
        assertEquals(new ComponentName(app, CGTramolineActivity.class), tap.getSavedIntent().getComponent());
        JSONObject payload = new JSONObject(tap.getSavedIntent().getStringExtra("notification"));
        assertEquals("c1", payload.getString("campaign_id"));
        assertEquals(app.getPackageName(), payload.getString("package_name"));

        CGCaffeine.registerPushNotificationListener(listener);
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "u1");
        // Running the trampoline with the saved intent replays the tap: the listener hears it with
        // the flag false, and the game activity is started.
        Robolectric.buildActivity(CGTramolineActivity.class, tap.getSavedIntent()).setup();
        assertEquals(List.of("google false " + payload), heard);
        assertEquals(new ComponentName(app, AppActivity.class), shadowOf(app.getApplication()).getNextStartedActivity().getComponent());
        // The open event is read only after a second of main-looper time has run; app_focus stays
        // false for this background tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject open = nextEvent();
        assertEquals("open c1 false", open.getString("event") + " " + open.getJSONObject("properties").getString("campaign_id")
                + " " + open.getJSONObject("properties").getBoolean("app_focus"));
    }

    @Test
    public void tapWithoutListenerIsStoredForTheReplayAndQueuesTheCampaign() throws Exception {
        // Builds the same payload a tap carries: the campaign id and the package name.
        String payload = new JSONObject().put("campaign_id", "c1").put("package_name", app.getPackageName()).toString();
        // The receiver is called directly, and no listener is registered yet.
        new DispatchNotificationReceiver().onReceive(app, new Intent(app, DispatchNotificationReceiver.class).putExtra("notification", payload));
        assertEquals(new ComponentName(app, AppActivity.class), shadowOf(app.getApplication()).getNextStartedActivity().getComponent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without a listener, the campaign waits in customQueue and the payload is held, so the
        // next registration hears it at once.
        assertEquals(List.of("c1"), List.copyOf((Deque<String>) ReflectionHelpers.getField(CGFcmHelper.getInstance(), "customQueue")));
        CGCaffeine.registerPushNotificationListener(listener);
        assertEquals(List.of("google false " + payload), heard);
    }

    @Test
    public void missingDrawableNamesFallBackToTheDefaults() throws Exception {
        controller.pause().stop();
        // Names that match no drawable fall back to dd_custom_banner for the collapsed view and
        // dd_custom_background for the expanded one.
        Notification banner = deliverInBackground("{\"type\":\"full_left\",\"campaign_id\":\"c1\",\"title\":\"Boss\",\"banner\":\"nope\",\"background\":\"nope\"}");
        assertEquals(R.drawable.dd_custom_banner, background(banner.contentView, R.id.noti_ba_layout));
        assertEquals(R.drawable.dd_custom_background, background(banner.bigContentView, R.id.noti_ex_layout));
        // An existing drawable name is used as given, even the banner drawable used as a left
        // background.
        Notification left = deliverInBackground("{\"type\":\"left\",\"campaign_id\":\"c2\",\"title\":\"Boss\",\"background\":\"dd_custom_banner\"}");
        assertEquals(R.drawable.dd_custom_banner, background(left.contentView, R.id.noti_layout));
    }

    private int background(RemoteViews views, int id) {
        // Inflates the RemoteViews into a throwaway parent and reads the background resource id
        // from the View's private field, since the public API gives back only a Drawable.
        View view = views.apply(app, new FrameLayout(app)).findViewById(id);
        return ReflectionHelpers.getField(view, "mBackgroundResource");
    }

    @Test
    public void notificationMessageReachesTheListenerWithItsTitleAndBody() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        // A notification message, unlike a data one, reaches the listener with its title and body
        // as the payload and causes no server request.
        FirebaseMessaging.deliver("{\"notification\":{\"title\":\"Boss\",\"body\":\"Crew back\"}}");
        await(() -> !heard.isEmpty());
        assertEquals(List.of("google true {\"title\":\"Boss\",\"body\":\"Crew back\"}"), heard);
        assertTrue(noMoreRequests());
    }

    @Test
    public void theFirebaseTokenGoesToTheAttributionHelperAndIsRegisteredAsFcmOnceTheUserLogsIn() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        startFcm();
        LocalStorageUtils.save(app, "CONTEXT_UTILS_RECENTLY_USERID", "u1");
        CGCaffeine.getInstance().onUserLogin("u1");
        String request = nextRequest();
        // Everything after the first space of the request is the JSON body that holds push_type
        // and push_token.
        JSONObject registration = new JSONObject(request.substring(request.indexOf(' ') + 1));
        assertEquals("fcm", registration.getString("push_type"));
        String token = registration.getString("push_token");
        // The attribution helper must already have logged this same token exactly once, and the
        // listener then hears registered true with it.
        assertEquals(List.of("push token: " + token), adjustLog());
        await(() -> !heard.isEmpty());
        assertEquals(List.of("registered true " + token), heard);

        // An empty new token is not passed on, so the log still holds a single entry.
        Robolectric.buildService(DDFirebaseMessagingService.class).create().get().onNewToken("");
        assertEquals(1, adjustLog().size());
    }
}
