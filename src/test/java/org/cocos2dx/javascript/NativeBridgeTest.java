/*
 * Checks the static NativeBridge calls: build and package properties, memory and disk sizes, local
 * notifications scheduled through AlarmManager, dialogs whose buttons call back into script, store
 * and settings intents, clipboard, vibration, notch and root checks, deep links and the HTProtect
 * data query. Each test reads the outcome back from Robolectric shadows of the system services, or
 * reads the script calls through js().
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.netease.htprotect.HTProtect;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

public class NativeBridgeTest extends AppTestBase {

    @Test
    public void devicePropertiesComeFromTheBuildAndThePackage() {
        assertEquals("1", NativeBridge.getVersionCode());
        assertEquals("1.0", NativeBridge.getVersionName());
        assertEquals(Build.VERSION.RELEASE, NativeBridge.getSystemVersion());
        assertEquals(Build.MODEL, NativeBridge.getSystemModel());
        assertEquals(Build.MODEL, NativeBridge.getDeviceName());
        assertEquals(Build.BRAND, NativeBridge.getDeviceBrand());
        assertEquals(Build.MANUFACTURER, NativeBridge.getDeviceManufacturer());
        assertEquals(Runtime.getRuntime().availableProcessors(), NativeBridge.getCPUCount());
        // Uptime is the elapsed-realtime milliseconds cast to int.
        assertEquals((int) SystemClock.elapsedRealtime(), NativeBridge.getSystemUpTime());
    }

    @Test
    public void memoryAndDiskSizesAreReported() throws Exception {
        JSONObject info = new JSONObject(NativeBridge.getMemoryInfo());
        assertTrue(0 < info.getLong("availableRAM") && info.getLong("availableRAM") <= info.getLong("maxRAM"));
        // maxRAM is the total memory size in mebibytes, the byte count shifted right by 20, so
        // 4294967296 bytes gives 4096.
        assertEquals(Long.parseLong(NativeBridge.getMemorySize()) >> 20, info.getLong("maxRAM"));
        // The heap figures add up: max equals used plus available.
        assertEquals(info.getLong("max"), info.getLong("used") + info.getLong("available"));
        long total = Long.parseLong(NativeBridge.getTotalDiskSize());
        long available = Long.parseLong(NativeBridge.getAvailableDiskSize());
        assertTrue(0 < available && available <= total);
        // The total disk size is the size of the volume that holds the app's data directory.
        assertEquals(app.getDataDir().getTotalSpace(), total);
    }

    @Test
    public void localNotificationIsPostedWhenDueAndClearedWithThePendingOnes() {
        // With auto-scheduling, alarms fire as main-looper time passes their trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Delays are in seconds, so after three seconds the first notification is due and the
        // 60-second one is still scheduled.
        NativeBridge.sendLocalNotification(1, "Gold ready", "Collect your gold", 2);
        NativeBridge.sendLocalNotification(2, "Boss ready", "Fight the boss", 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Gold ready", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect your gold", posted.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the posted notification opens the game activity.
        assertEquals(AppActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Clearing removes posted notifications and cancels the pending alarm, so nothing appears
        // even once the second one's time has passed.
        NativeBridge.clearAllNotifyMsg();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationAuthFollowsTheUsersSetting() {
        assertTrue(NativeBridge.isNotificationAuth());
        // Turning notifications off in the shadow flips the result to false.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(NativeBridge.isNotificationAuth());
    }

    @Test
    public void jumpToSysSettingOpensTheAppDetails() {
        NativeBridge.jumpToSysSetting();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Settings open on the app's own details page, addressed by a package URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals("package:com.gamemaker5.idlemafia", started.getDataString());
    }

    @Test
    public void systemAlertCallsBackTheButtonPressed() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int button : buttons) {
            NativeBridge.systemAlert("Leave?", "Progress is saved", "alertCb", "OK", "Cancel", "Later");
            // The dialog is shown on the main thread, so the looper must run before each click.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        }
        // The positive, negative and neutral buttons call onOK, onCancel and onIgnor on the named
        // object, in that order.
        assertEquals(List.of("alertCb.onOK()", "alertCb.onCancel()", "alertCb.onIgnor()"), js());
    }

    @Test
    public void systemAlertWithEmptyTextsShowsOnlyTheOkButton() {
        // Empty texts hide those buttons, leaving only the positive one visible.
        NativeBridge.systemAlert("Saved", "Done", "alertCb", "OK", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void rateAppOpensTheStoreOrRunsTheReview() {
        // false opens the market URI for the package, pinned to the store app's package.
        NativeBridge.rateApp(false);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.gamemaker5.idlemafia", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // true starts the in-app review flow instead, logged under ReviewManager, and starts no
        // activity.
        NativeBridge.rateApp(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("review flow launched for com.gamemaker5.idlemafia",
                ShadowLog.getLogsForTag("ReviewManager").get(0).msg);
    }

    @Test
    public void rateAppOnAnAmazonInstallOpensTheAmazonStorePage() {
        // With this installer recorded, rateApp opens a web store page even though review was
        // asked for.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        NativeBridge.rateApp(true);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.gamemaker5.idlemafia",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void clipboardAndVibration() {
        NativeBridge.copyToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        NativeBridge.vibrate();
        // One vibration lasts 10 ms.
        assertEquals(10, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void noNotchWithoutACutoutAndRootedOnlyOnATestKeysBuild() {
        // There is no notch without a display cutout; the rooted check follows the build tags, and
        // test-keys counts as rooted.
        assertFalse(NativeBridge.hasNotchInScreen());
        assertFalse(NativeBridge.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(NativeBridge.isDeviceRooted());
    }

    @Test
    public void deepLinkQueryComesFromALaunchByTheGamesScheme() {
        assertEquals("", NativeBridge.getDeepLinkQuery()); // launched from the home screen
        // Only a VIEW intent with the game's own scheme yields its query; a web URL gives an empty
        // string.
        Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("idlemafia://open?gift=7"))).setup();
        assertEquals("gift=7", NativeBridge.getDeepLinkQuery());
        Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?gift=7"))).setup();
        assertEquals("", NativeBridge.getDeepLinkQuery());
    }

    @Test
    public void yidunDataIsSentOnceWhileAQueryRuns() throws Exception {
        // Both calls return an empty string at once while this test holds the HTProtect class
        // lock; the second comes while the first query is still running, and it is never answered.
        synchronized (HTProtect.class) {
            assertEquals("", NativeBridge.getYidunData("yidunCb"));
            assertEquals("", NativeBridge.getYidunData("secondCb"));
        }
        await(() -> !js().isEmpty());
        // The extra wait gives a second callback time to show up, if one had been sent.
        Thread.sleep(100);
        List<String> js = js();
        assertEquals(1, js.size());
        // The result reaches script as a backquoted string; only its shape is checked, not its
        // value.
        assertTrue(js.get(0), js.get(0).matches("yidunCb\\.onGetSuccess\\(`8:[0-9a-f-]{36}`\\)"));

        NativeBridge.getYidunData("thirdCb");
        await(() -> js().size() >= 2);
        // A later query, made after the first has finished, gets the same data under its own
        // callback.
        assertEquals(js.get(0).replace("yidunCb", "thirdCb"), js().get(1));
    }
}
