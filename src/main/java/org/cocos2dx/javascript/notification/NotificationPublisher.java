/*
 * Schedules local notifications as wakeup alarms and posts each one when its alarm broadcast comes
 * back to this receiver. notifyByAlarm packs every NotifyObject into the broadcast's extras and
 * records its id in private shared preferences. onReceive drops that id from the set and builds
 * the notification from the same extras. clearAllNotifyMsg cancels every recorded alarm and all
 * posted notifications. The map key serves both as the request code of the alarm's PendingIntent
 * and as the notification id, so scheduling the same id again replaces the earlier alarm.
 */
package org.cocos2dx.javascript.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local notifications: one alarm per entry at its due time, and this receiver posts the
 * notification when the alarm fires. The ids still scheduled are kept so that they can be cleared.
 */
public class NotificationPublisher extends BroadcastReceiver {

    private static final String CHANNEL_ID = "local_notification";
    private static final String PREFS = "local_notifications";
    private static final String KEY_SCHEDULED = "scheduled";

    /**
     * Map keys are the ids. firstTime is read on the elapsed-realtime clock because the alarm type
     * is ELAPSED_REALTIME_WAKEUP, so a wall-clock millisecond value would set the alarm far in the
     * future.
     */
    public static void notifyByAlarm(Context context, Map<Integer, NotifyObject> notifyMap) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Set<String> scheduled = scheduledIds(context);
        for (Map.Entry<Integer, NotifyObject> entry : notifyMap.entrySet()) {
            NotifyObject notify = entry.getValue();
            // The receiver gets only this intent when the alarm fires, so everything onReceive
            // shows or opens has to travel in its extras.
            Intent intent = new Intent(context, NotificationPublisher.class)
                    .putExtra("id", entry.getKey())
                    .putExtra("title", notify.title)
                    .putExtra("content", notify.content)
                    .putExtra("subText", notify.subText)
                    .putExtra("icon", notify.icon)
                    .putExtra("largeIcon", notify.largeIcon)
                    .putExtra("activity", notify.activityClass.getName());
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, notify.firstTime, alarmIntent(context, entry.getKey(), intent));
            // Ids are stored as strings because shared preferences hold string sets; the set is
            // written once after the loop.
            scheduled.add(String.valueOf(entry.getKey()));
        }
        saveScheduledIds(context, scheduled);
    }

    public static void clearAllNotifyMsg(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String id : scheduledIds(context)) {
            // Cancelling matches on request code and on the intent's component, not its extras, so
            // a bare intent to this receiver finds the alarm that was set with extras.
            alarmManager.cancel(alarmIntent(context, Integer.parseInt(id), new Intent(context, NotificationPublisher.class)));
        }
        saveScheduledIds(context, new HashSet<String>());
        // cancelAll removes every notification this app has posted, including ones not scheduled
        // here.
        NotificationManagerCompat.from(context).cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0.
        int id = intent.getIntExtra("id", 0);
        // The id is forgotten before posting, so a later clearAllNotifyMsg does not try to cancel
        // an alarm that has already fired.
        Set<String> scheduled = scheduledIds(context);
        scheduled.remove(String.valueOf(id));
        saveScheduledIds(context, scheduled);

        // Notification channels exist only from Android 8. Creating an existing channel again only
        // updates its name, so doing it on every alarm is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A tap opens the activity named in the extras. Using the id as request code keeps one
        // notification's tap intent from overwriting another's.
        Intent open = new Intent().setClassName(context, intent.getStringExtra("activity"));
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(intent.getIntExtra("icon", 0))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("largeIcon", 0)))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setSubText(intent.getStringExtra("subText"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManagerCompat.from(context).notify(id, notification);
        Log.d("NotificationPublisher", "posted " + id + ": " + intent.getStringExtra("title"));
    }

    private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT makes
        // a rescheduled id carry its new extras.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Set<String> scheduledIds(Context context) {
        // The set is copied because the one getStringSet returns must not be modified; changes are
        // written back through saveScheduledIds.
        return new HashSet<String>(prefs(context).getStringSet(KEY_SCHEDULED, new HashSet<String>()));
    }

    private static void saveScheduledIds(Context context, Set<String> ids) {
        prefs(context).edit().putStringSet(KEY_SCHEDULED, ids).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
