/*
 * Handles Firebase Cloud Messaging callbacks. New registration tokens are passed on through a
 * reflective call. Each data message is reported as delivered and then takes one of three paths: a
 * reflective support handler, the app's listener while an activity is in the foreground, or a
 * system notification. The data entries are flattened into one JSON string, which
 * sendCustomNotification or sendNotification attaches as the "notification" extra of the tap
 * intent. That intent targets CGTramolineActivity on Android 12+ and DispatchNotificationReceiver
 * below it. Both builders read the same keys and fall back to bundled drawables, and
 * createChannelId runs before notify on Android 8+ so the package-named channel exists.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM推送的消息或通知接收服务类
 * <br/>
 * <p>
 *     FCM Push callback services，include notification、message and delete notification
 * </p>
 */
public class DDFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Tag attached to every log record this service writes.
     */
    private static String LOG_TAG = "DDFirebaseMessagingService";
    /**
     * Static and atomic, so it is shared by all PendingIntents built here, whatever the instance
     * or thread. incrementAndGet hands out request codes 101, 102 and so on. Because each code
     * differs, FLAG_UPDATE_CURRENT never overwrites the "notification" extra of an earlier
     * notification's intent.
     */
    private static AtomicInteger notificationCount = new AtomicInteger(100);

    /**
     * Called when FCM issues a new registration token; the token is forwarded to Adjust.
     * */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The full token is logged at error level under the registerPushToken tag, before the
        // empty check.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("onNewToken").eTag("registerPushToken").logs("FCM onNewToken: " + s).build());

        // Null or empty tokens are logged but not forwarded.
        if (!TextUtils.isEmpty(s)) {
            try {
                // The call is resolved by class and method name at runtime. If the class or method
                // is absent, the exception is caught below and only logged, so onNewToken still
                // completes.
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                        "setPushToken", new Class[]{String.class}, new Object[]{s});
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s", LOG_TAG,e.getMessage())).build());
            }
        }
    }

    /**
     *  called when a message is received
     * */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stores the application in ContextConstantUtils on every message, before any reporting or
        // notification step runs.
        ContextConstantUtils.setApplication(getApplication());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("From: " + remoteMessage.getFrom())
                .build());
        //Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Receives the value under the "payload" data key. In the notification-only branch it is
        // never filled, so it stays empty there.
        String payloadMessage = "";
        // The data payload takes precedence. A message carrying both data and a notification part
        // goes only through this branch.
        if (data != null && data.size() > 0) {
            // Attributes for the delivered and open reports. campaign_id and push_id are copied
            // straight from the data map; campaign_id is stored even when it is null.
            HashMap<String,Object> hashMap = new HashMap();
            hashMap.put("campaign_id",data.get("campaign_id"));
            hashMap.put("from",remoteMessage.getFrom());
            JSONObject jsonObject = new JSONObject();
            // Copies every data entry into jsonObject as string values. For example, data
            // {title=Hi, type=left} becomes {"title":"Hi","type":"left"}, which later serves as
            // the notification extra.
            for (String key : data.keySet()) {
                try {
                    if ("payload".equals(key)) {
                        payloadMessage = data.get(key);
                    }
                    jsonObject.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The payload is serialized here, before package_name is added further down, so the
            // report does not contain package_name.
            hashMap.put("receive_data",jsonObject.toString());
            if (data.containsKey("push_id")) {
                hashMap.put("push_id",data.get("push_id"));
            }
            hashMap.put("android_id", DeviceUtils.getAndroidId(this));
            // The delivered event is reported for every data message, ahead of the origin check,
            // so messages routed to the support handler are counted as well.
            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.delivered,hashMap);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("receive data message:" + data.toString())
                    .build());
            // Messages with this origin value never get a notification from this SDK. A copy of
            // the data map is handed to the reflectively called helper instead.
            String origin = data.get("origin");
            if (origin != null && origin.equals("helpshift")) {
                final Map<String, String> helpshiftMap = new HashMap<>();
                for (String key : data.keySet()) {
                    helpshiftMap.put(key, data.get(key));
                }
                try {
                    // This is a static reflective call. If the helper class is missing, the
                    // exception is only logged and nothing is displayed.
                    ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper", "handlePush"
                            , new Class[]{Map.class}, helpshiftMap);
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("tag:%s\n,%s", LOG_TAG,e.getMessage())).build());
                }
            }else {
                // The foreground case returns early, so only background messages reach the
                // notification builders below.
                try {
                    /**
                     * app在前台
                     */
                    if (ContextConstantUtils.getCurrentActivity() != null && ContextConstantUtils.getIsAppInForeground()) {
                        //判断sp中是否存在用户id.有的话上报beacon，没有写入自定义队列中
                        if (LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID",null) != null){
                            // When a recent user id is stored, the open event is reported at once,
                            // flagged with app_focus true. Without a stored id, the campaign id is
                            // written to the custom queue instead.
                            hashMap.put("app_focus",true);
                            CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open,hashMap);
                        }else {
                            CGFcmHelper.getInstance().writeCustomQueue(ContextConstantUtils.getCurrentActivity(),data.get("campaign_id"));
                        }
                        // While in the foreground, no system notification is posted. A registered
                        // listener receives the raw "payload" value with the foreground flag set
                        // to true.
                        CGCaffeine.OnReceivePushNotificationListener onReceivePushNotificationListener = CGCaffeine.getNotificationListener();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive notification listener is: " + onReceivePushNotificationListener).build());
                        if (onReceivePushNotificationListener!=null){
                            onReceivePushNotificationListener.onReceivePushNotification("google",true,payloadMessage);
                        }

                        return;
                    }

                    /**
                     * app不在前台,
                     * */
                    jsonObject.put("package_name", getPackageName());
                    // package_name has just been added to the extra. The type key then picks the
                    // builder: "left" gives the compact custom view, "full_left" the custom view
                    // with an expanded banner, and "full_right" the standard notification. Any
                    // other type value posts nothing. A missing type falls back to the compact
                    // custom view.
                    if (jsonObject.has("type")) {
                        String t = jsonObject.getString("type");
                        if ("left".equals(t)) {
                            sendCustomNotification(jsonObject.toString(), false);
                        } else if ("full_left".equals(t)) {
                            sendCustomNotification(jsonObject.toString(), true);
                        } else if ("full_right".equals(t)) {
                            sendNotification(jsonObject.toString());
                        }
                        // Logged whenever a type key exists, including when no branch matched.
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                                .logs("sendNotification: " + jsonObject.toString())
                                .build());
                    } else {
                        sendCustomNotification(jsonObject.toString(), false);
                    }
                } catch (Exception e) {
                    // Exceptions from the foreground checks or either builder are only printed; no
                    // report or notification is retried.
                    e.printStackTrace();
                }
            }
        } else if (remoteMessage.getNotification() != null) {
            // Notification-only messages never produce a system notification in this code. Title
            // and body are packed into a small JSON object for the listener.
            String title = remoteMessage.getNotification().getTitle();
            String notifyMessage = remoteMessage.getNotification().getBody();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive notification message:" + ", title: " + title + ";body:" + notifyMessage).build());
            JSONObject jsonObject =new JSONObject();

            try {
                jsonObject.put("title",title==null?"":title);
                // payloadMessage is still empty in this branch, so a null body becomes the empty
                // string.
                jsonObject.put("body",notifyMessage!=null?notifyMessage:payloadMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The listener is called only when an activity is recorded. It receives the current
            // foreground state, which may be false.
            if (ContextConstantUtils.getCurrentActivity() != null) {
                CGCaffeine.OnReceivePushNotificationListener onReceivePushNotificationListener = CGCaffeine.getNotificationListener();
                if (onReceivePushNotificationListener!=null){
                    onReceivePushNotificationListener.onReceivePushNotification("google",ContextConstantUtils.getIsAppInForeground(),jsonObject.toString());
                }
            }
        }
    }

    /**
     * Only delegates to the superclass; dropped messages get no local handling.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * display custom notification.
     * */
    @SuppressLint("NotificationTrampoline")
    private void sendCustomNotification(String extra, boolean fullBanner) {
        // A recorded activity's application context supplies resources, layouts and the
        // notification manager. Without an activity, the service itself serves as the context, and
        // getLauncherClass finds the launcher activity's name.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        ComponentName cname;
        Context context;
        Intent tmp=new Intent(Intent.ACTION_MAIN);
        if (activity != null) {
            context = activity.getApplicationContext();
            cname = activity.getComponentName();
            tmp.addCategory(Intent.CATEGORY_LAUNCHER);
            tmp.setComponent(cname);
            tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        } else {
            context = this;
            cname = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
            tmp.addCategory(Intent.CATEGORY_LAUNCHER);
            tmp.setComponent(cname);
            tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        PendingIntent intentBack;
        // From Android 12 (S) the tap opens CGTramolineActivity through an activity PendingIntent.
        // Below that it sends a broadcast to DispatchNotificationReceiver. In both cases the JSON
        // extra travels under the key "notification".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intents = new Intent(context, CGTramolineActivity.class);
            intents.putExtra("notification", extra);
            intentBack = PendingIntent.getActivity(context, notificationCount.incrementAndGet(), intents,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intents = new Intent(context, DispatchNotificationReceiver.class);
            intents.putExtra("notification", extra);
            // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get
            // FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentBack = PendingIntent.getBroadcast(context, notificationCount.incrementAndGet(), intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intentBack = PendingIntent.getBroadcast(context, notificationCount.incrementAndGet(), intents, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        // The id is the current time in milliseconds, truncated to int by the cast. Notifications
        // posted in different milliseconds therefore get different ids and do not replace each
        // other.
        int id = (int) (Calendar.getInstance().getTimeInMillis());
        // A one-element array lets the anonymous Runnable store the downloaded bitmap, since
        // captured locals must be effectively final.
        final Bitmap[] icon = {null};
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // layoutId is also reused at the background step to choose the target view id.
        int layoutId = ResourceUtils.getLayoutId(context, "dd_notification_layout");
        String layout = "dd_notification_layout";
        // Layout selection: full banners use notification_banner_layout. Otherwise
        // dd_notification_layout is used when the app defines it, else notification_layout. For
        // example, fullBanner false with no dd layout resolves to notification_layout.
        if (fullBanner) {
            layout = "notification_banner_layout";
        } else if (layoutId <= 0) {
            layout = "notification_layout";
        }
        int layoutIdBanner = ResourceUtils.getLayoutId(context, layout);
        //custom layout, include notification
        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(),layoutIdBanner);
        //expanded layout, used for the full banner
        RemoteViews mRemoteBigView = new RemoteViews(context.getPackageName(),ResourceUtils.getLayoutId(context,"notification_ex_layout"));

        try {
            // A parse error or bad lookup anywhere in this block jumps to the catch below. The
            // notification is still posted with whatever views had been set by then.
            JSONObject mExtra = new JSONObject(extra);
            String title = null, body = null;

            if (mExtra.has("title")) {
                title = mExtra.getString("title");
                String tmpTitle;
                StringBuilder builder = new StringBuilder();

                if (mExtra.has("title_color")) {
                    // The colour is prepended as an HTML font tag that Html.fromHtml renders. For
                    // example, title_color "#ff0000" and title "Sale" produce <font
                    // color='#ff0000'>Sale.
                    builder.append(String.format("<font color='%s'>", mExtra.getString("title_color")));
                }
                builder.append(title);
                tmpTitle = builder.toString();
                mRemoteView.setTextViewText(ResourceUtils.getId(context, "notification_title"), Html.fromHtml(tmpTitle));

                // The expanded view is filled only for full banners. Otherwise it is built but
                // never attached to the builder.
                if (fullBanner) {
                    mRemoteBigView.setTextViewText(ResourceUtils.getId(context, "notification_title"), Html.fromHtml(tmpTitle));
                }
            }

            if (mExtra.has("body")) {
                body = mExtra.getString("body");
                String tmpBody;
                StringBuilder builder = new StringBuilder();
                if (mExtra.has("body_color")) {
                    builder.append(String.format("<font color='%s'>", mExtra.getString("body_color")));
                }
                builder.append(body);
                tmpBody = builder.toString();
                mRemoteView.setTextViewText(ResourceUtils.getId(context, "notification_body"), Html.fromHtml(tmpBody));
                if (fullBanner) {
                    mRemoteBigView.setTextViewText(ResourceUtils.getId(context, "notification_body"), Html.fromHtml(tmpBody));
                }
            }

            // Nothing is posted when both title and body are absent or empty. This return skips
            // the icon download and the notify call.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
                return;
            }

            Resources resources = context.getResources();
            if (mExtra.has("sound")) {
                int soundId = resources.getIdentifier(mExtra.getString("sound"), "raw", context.getPackageName());
                if (soundId > 0) {
                    defaultSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
                }
            }

            String background_name = "dd_custom_background";
            // "background" and "banner" name drawables, not URLs. Names that do not resolve fall
            // back to dd_custom_background and dd_custom_banner.
            if (mExtra.has("background")) {
                background_name = mExtra.getString("background");
                int bgBid=resources.getIdentifier(background_name, "drawable", context.getPackageName());
                if (bgBid<=0) {
                    background_name="dd_custom_background";
                }
            }

            String icon_banner = "dd_custom_banner";
            if (mExtra.has("banner")) {
                icon_banner = mExtra.getString("banner");
                int tmpId = resources.getIdentifier(icon_banner, "drawable", context.getPackageName());
                if (tmpId <= 0) {
                    icon_banner = "dd_custom_banner";
                }
            }

            // "icon" holds a URL. A new thread downloads it and decodes it into icon[0], while
            // this thread waits for the fixed window below.
            if (mExtra.has("icon")) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            URL binUrl = new URL(mExtra.getString("icon"));
                            try (InputStream in = binUrl.openConnection().getInputStream()) {
                                icon[0] = BitmapFactory.decodeStream(in);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // give the download a fixed time window before falling back to the bundled icon
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The bundled dd_custom_icon is used when there is no icon key, the download failed,
            // or it had not finished when this check ran.
            if (icon[0] == null) {
                int tmpId = resources.getIdentifier("dd_custom_icon", "drawable", context.getPackageName());
                icon[0] = BitmapFactory.decodeResource(resources, tmpId);
            }
            mRemoteView.setImageViewBitmap(ResourceUtils.getId(context,"notification_icon"), icon[0]);
            // The target view id depends on the layout. Banners use noti_ba_layout with the banner
            // drawable. Otherwise custom_layout is used when dd_notification_layout exists, else
            // noti_layout, and both take the background drawable.
            mRemoteView.setInt(ResourceUtils.getId(context,fullBanner?"noti_ba_layout" :(layoutId>0?"custom_layout":"noti_layout")),"setBackgroundResource",resources.getIdentifier(fullBanner?icon_banner:background_name, "drawable", context.getPackageName()));
            if (fullBanner) {
                // The expanded banner view takes the background drawable, not the banner one.
                mRemoteBigView.setInt(ResourceUtils.getId(context,"noti_ex_layout"),"setBackgroundResource",resources.getIdentifier(background_name, "drawable", context.getPackageName()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // fp__gcm_icon is preferred; when getDrawableId returns 0, the app's own icon is used
        // instead.
        int small_icon = ResourceUtils.getDrawableId(context,"fp__gcm_icon");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("small icon id: " + small_icon).build());
        if (small_icon == 0) {
            small_icon = context.getApplicationInfo().icon;
        }
        NotificationCompat.Builder notificationBuilder = null;

        // Full banners add the expanded view and DecoratedCustomViewStyle so the system frame
        // wraps both custom views. Both builders use the package name as channel id, matching
        // createChannelId.
        if (fullBanner) {
            notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName())
                    .setSmallIcon(small_icon)
                    .setCustomContentView(mRemoteView)
                    .setCustomBigContentView(mRemoteBigView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(defaultSound)
                    .setContentIntent(intentBack);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName())
                    .setSmallIcon(small_icon)
                    .setCustomContentView(mRemoteView)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSound(defaultSound)
                    .setContentIntent(intentBack);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O), where the channel must be created before notify.
        // Once a channel id exists, creating it again does not change its sound, so the first
        // sound applied to this package-named channel stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createChannelId(notificationManager,defaultSound);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * display notification
     * */
    private void sendNotification(String extra) {
        // The whole body sits in one try. A JSON error, interrupted sleep or resource failure
        // skips posting, and the error is only printed.
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            ComponentName cname;
            final Context context;
            if (activity != null) {
                context = activity.getApplicationContext();
                cname = activity.getComponentName();
            } else {
                context = this;
                cname = new ComponentName(getPackageName(), getLauncherClass(getPackageName()));
            }

            PendingIntent intentBack;
            // Routing matches sendCustomNotification: CGTramolineActivity from Android 12,
            // DispatchNotificationReceiver broadcasts below it, each with a fresh request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(context, CGTramolineActivity.class);
                intent.putExtra("notification", extra);
                intentBack = PendingIntent.getActivity(context, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(context, DispatchNotificationReceiver.class);
                intent.putExtra("notification", extra);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intentBack = PendingIntent.getBroadcast(context, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    intentBack = PendingIntent.getBroadcast(context, notificationCount.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            // The notification id is milliseconds since the epoch truncated to int, as in the
            // custom path.
            int id = (int) (Calendar.getInstance().getTimeInMillis());
            int small_icon = ResourceUtils.getDrawableId(context,"fp__gcm_icon");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("small icon id: " + small_icon).build());
            if (small_icon == 0) {
                small_icon = context.getApplicationInfo().icon;
            }

            // Title and body default to empty strings and take an optional unclosed font-color
            // prefix. For example, body "Hi" with body_color "blue" gives <font color='blue'>Hi.
            JSONObject jsonObject = new JSONObject(extra);
            String title = "";
            if (jsonObject.has("title")) {
                if (jsonObject.has("title_color")) {
                    title = String.format("<font color='%s'>", jsonObject.getString("title_color")) + jsonObject.getString("title");
                } else {
                    title = jsonObject.getString("title");
                }
            }
            String body = "";
            if (jsonObject.has("body")) {
                if (jsonObject.has("body_color")) {
                    body = String.format("<font color='%s'>", jsonObject.getString("body_color")) + jsonObject.getString("body");
                } else {
                    body = jsonObject.getString("body");
                }
            }
            Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A raw resource named by "sound" replaces the default ringtone URI only when
            // getIdentifier finds it.
            if (jsonObject.has("sound") ) {
                int val = context.getResources().getIdentifier(jsonObject.getString("sound"), "raw", context.getPackageName());
                if (val > 0) {
                    sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + val);
                }
            }

            final Bitmap[] background = {null};
            final Bitmap[] icon = {null};
            // Unlike the custom path, "background" and "icon" are URLs here. Both are fetched on
            // one thread, background first. They share a single catch, so a failed background
            // fetch also skips the icon fetch.
            if (jsonObject.has("background") || jsonObject.has("icon")) {
                final JSONObject mExtra = new JSONObject(extra);
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            if (mExtra.has("background")) {
                                URL binUrl = new URL(mExtra.getString("background"));
                                try (InputStream in = binUrl.openConnection().getInputStream()) {
                                    background[0] = BitmapFactory.decodeStream(in);
                                }
                            }
                            if (mExtra.has("icon")) {
                                URL url = new URL(mExtra.getString("icon"));
                                try (InputStream in = url.openConnection().getInputStream()) {
                                    icon[0] = BitmapFactory.decodeStream(in);
                                }
                            }
                        } catch (Exception E) {
                            E.printStackTrace();
                        }

                    }
                }).start();
                // Blocks this thread for 2500 ms, then uses whichever bitmaps have arrived.
                Thread.sleep(2500);
            }
            // Missing bitmaps fall back to the bundled dd_custom_background and dd_custom_icon
            // drawables.
            if (background[0] == null) {
                int tmpId = context.getResources().getIdentifier("dd_custom_background", "drawable", context.getPackageName());
                background[0] = BitmapFactory.decodeResource(context.getResources(), tmpId);
            }
            if (icon[0] == null) {
                int tmpId = context.getResources().getIdentifier("dd_custom_icon", "drawable", context.getPackageName());
                icon[0] = BitmapFactory.decodeResource(context.getResources(), tmpId);
            }

            // With a background bitmap, the expanded form is BigPictureStyle, and
            // bigLargeIcon(null) hides the large icon while expanded. background[0] is null only
            // when neither the download nor the bundled drawable produced a bitmap; then
            // BigTextStyle shows the full body.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName())
                    .setSmallIcon(small_icon)
                    .setLargeIcon(icon[0])
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(body))
                    .setStyle(background[0] != null
                            ? new NotificationCompat.BigPictureStyle().bigPicture(background[0]).bigLargeIcon(null)
                            : new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(body)))
                    .setAutoCancel(true)
                    .setSound(sound_uri)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(intentBack);


            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same channel setup as the custom path, using the chosen sound URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannelId(notificationManager, sound_uri);
            }
            notificationManager.notify(id, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create notification channel id
     * */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannelId(NotificationManager notificationManager, Uri sound_uri) throws PackageManager.NameNotFoundException {
        // Uses the same context choice as the builders, so the channel id is the same package name
        // that they pass to NotificationCompat.Builder.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Context context = activity == null ? this : activity.getApplicationContext();
        String channelid= context.getPackageName();
        // The user-visible channel name comes from the cg_fcm_push_channel_id string resource.
        String channel_id_name = ResourceUtils.getString(context,"cg_fcm_push_channel_id");
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel =
                new NotificationChannel(channelid, channel_id_name, importance);

        // USAGE_NOTIFICATION routes the channel sound through the notification audio stream.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        mChannel.setSound(sound_uri, audioAttributes);
        mChannel.setDescription("Sample Studio notifications");
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        // In Android's vibration pattern format, values alternate between wait and vibrate
        // durations in milliseconds, starting with a 100 ms wait.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * get package activity
     * */
    private String getLauncherClass(String pkgname) {
        // Queries the package's launcher activities and returns the fully qualified class name of
        // the first match, for use in a ComponentName.
        Intent tmp = new Intent(Intent.ACTION_MAIN);
        tmp.setPackage(pkgname);
        tmp.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(tmp, 0);
        Iterator<ResolveInfo> it = activities.iterator();
        ResolveInfo info = it.next();
        if (info != null) {
            return info.activityInfo.name;
        }
        return null;
    }
}
