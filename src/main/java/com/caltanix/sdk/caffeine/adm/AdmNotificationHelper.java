/*
 * Turns an incoming ADM push payload into either an in-app callback or a system notification. When
 * an activity is current and the app is in the foreground, the raw payload goes to the registered
 * push listener and nothing is posted. Otherwise the JSON message, title and campaign id are read,
 * and tapping the notification broadcasts them to ADMNotificationReceiver. On Android O and later,
 * the channel keyed by the package name is created just before posting, so the builder's channel
 * id has a matching channel. A shared counter gives each notification's PendingIntent its own
 * request code.
 */
package com.caltanix.sdk.caffeine.adm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class AdmNotificationHelper {
    /**
     * Starts at 200 and is incremented before use, so the first request code is 201. Distinct
     * codes keep FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's
     * PendingIntent.
     */
    private static AtomicInteger requestCodes = new AtomicInteger(200);

    /**
     * Uses the package name as the channel id, the same id the O+ builder in showNotification
     * uses. Recreating an existing channel keeps its importance, lights and vibration and can only
     * update its name and description.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context, NotificationManager notificationManager) throws PackageManager.NameNotFoundException {
        String name = context.getPackageName();
        String channelName = ResourceUtils.getString(context, "cg_adm_push_channel_id");
        String description = "Example Studio";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(name, channelName, importance);

        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.WHITE);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(mChannel);
    }

    static void showNotification(Context context, String payload) {
        try {

            // Foreground path: the payload is handed on unparsed. The method returns even when no
            // listener is set, so no system notification is shown while the app is visible.
            if (ContextConstantUtils.getCurrentActivity() != null && ContextConstantUtils.getIsAppInForeground()) {
                final CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
                if (listener != null) {
                    listener.onReceivePushNotification("amazon", true, payload);
                }
                return;
            }

            JSONObject jsonBody = null;
            String text = null;
            String title = null;
            String campaignId = null;
            // getString throws on a missing key or malformed payload. Fields read before the
            // failure keep their values and the rest stay null, yet the notification is still
            // built and posted with them.
            try {
                jsonBody = new JSONObject(payload);
                text = jsonBody.getString("message");
                title = jsonBody.getString("title");
                campaignId = jsonBody.getString("campaign_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent notificationIntent = new Intent(context, ADMNotificationReceiver.class);
            notificationIntent.putExtra("notification", text);
            notificationIntent.putExtra("campaign_id", campaignId);
            // context is checked for null only here; the calls below use it directly, and any
            // resulting exception lands in the outer catch.
            notificationIntent.putExtra("package_name", context != null ? context.getPackageName() : null);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String channel_id = context.getPackageName();
            int imageId = ResourceUtils.getDrawableId(context, "fp__gcm_icon");
            // A drawable id of 0 is treated as not found and falls back to the application icon,
            // so setSmallIcon always gets an id.
            imageId = imageId != 0 ? imageId : context.getApplicationInfo().icon;

            // The cast keeps the low 32 bits of the millisecond clock. Notifications posted in the
            // same millisecond share an id, and the later one replaces the earlier.
            int id = (int) Calendar.getInstance().getTimeInMillis();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(context, channel_id)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(imageId);
            } else {
                nb = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(imageId);
            }
            // Auto-cancel removes the notification once it is tapped and the broadcast fires.
            nb.setContentIntent(pendingIntent).setAutoCancel(true);
            Notification note = nb.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdmNotificationHelper.createChannel(context, notificationManager);
            }
            notificationManager.notify(id, note);
        } catch (Exception e) {
            // Any exception on either path is printed, and the push is dropped without a retry.
            e.printStackTrace();
        }
    }
}
