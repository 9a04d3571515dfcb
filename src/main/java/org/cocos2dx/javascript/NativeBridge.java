/*
 * Static helpers report device, memory, storage, notification, notch and root state, and open
 * system screens, dialogs, store pages and vibration. Every method reads the running activity from
 * AppActivity.App, so that field must be set before any call. Most methods answer synchronously
 * with a string, number or boolean. Dialog clicks and the getYidunData result instead come back
 * later as JavaScript code, which callJS evaluates through Cocos2dxJavascriptJavaBridge on the GL
 * thread. Dialogs are built on the UI thread, and Activity launches go through
 * startActivitySafely.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.gamemaker5.idlemafia.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.netease.htprotect.HTProtect;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.javascript.notification.NotificationPublisher;
import org.cocos2dx.javascript.notification.NotifyObject;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeBridge {

    private static final String TAG = "NativeBridge";


    /**
     * Milliseconds since boot, counting time spent in deep sleep, narrowed from long to int by the
     * cast.
     */
    public static int getSystemUpTime() {
        return ((int) SystemClock.elapsedRealtime());
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * The integer versionCode is appended to an empty string to turn it into text. If the package
     * lookup throws, the result stays "".
     */
    public static String getVersionCode() {
        String versionCode = "";
        PackageManager manager = AppActivity.App.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppActivity.App.getPackageName(), 0);
            versionCode = versionCode + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns "" when the package lookup throws, and otherwise whatever versionName the package
     * manager reports.
     */
    public static String getVersionName() {
        String versionName = "";
        PackageManager manager = AppActivity.App.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppActivity.App.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // Returns Java heap, native heap and system RAM figures (in MB) as JSON
    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Each figure is divided down to whole megabytes, and the fraction is dropped: a maxMemory
        // of 536870912 bytes divided by 1048576 gives 512.
        final long KB = 1024L;
        final long MB = KB * 1024;

        // Java managed memory
        final long maxJavaMemory = runtime.maxMemory() / MB;
        final long usedJavaMemory = (runtime.totalMemory() - runtime.freeMemory()) / MB;

        // Native managed memory
        final long maxNativeMemory = Debug.getNativeHeapSize() / MB;
        final long availableNativeMemory = Debug.getNativeHeapFreeSize() / MB;
        // Both terms are truncated before the subtraction. A heap of 40.9 MB with 3.2 MB free
        // becomes 40 - 3 = 37.
        final long usedNativeMemory = maxNativeMemory - availableNativeMemory;

        // Android system RAM
        final ActivityManager.MemoryInfo memoryInfo = getActivityMemoryInfo();
        final long maxRAM = memoryInfo.totalMem / MB;
        final long availableRAM = memoryInfo.availMem / MB;
        final boolean isLowRAM = memoryInfo.lowMemory;
        final long lowRAMThreshold = memoryInfo.threshold / MB;

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so the text stays
        // valid JSON. %b writes true or false with no quotes.
        String json = String.format(Locale.ENGLISH, "{\"max\":%d,\"used\":%d,\"available\":%d,\"maxNative\":%d,\"usedNative\":%d,\"availableNative\":%d,\"maxRAM\":%d,\"availableRAM\":%d,\"lowMemory\":%b,\"lowThreshold\":%d}",
                maxJavaMemory, usedJavaMemory, maxJavaMemory - usedJavaMemory, maxNativeMemory, usedNativeMemory, maxNativeMemory - usedNativeMemory, maxRAM, availableRAM, isLowRAM, lowRAMThreshold);

        Log.d("idlemafia", json);

        return json;
    }

    /**
     * Unlike getMemoryInfo, this reports the total RAM in raw bytes, as a decimal string.
     */
    public static String getMemorySize() {
        ActivityManager.MemoryInfo mi = getActivityMemoryInfo();
        return "" + mi.totalMem;
    }

    /**
     * Fills a new MemoryInfo from the ActivityManager. It is shared by getMemoryInfo and
     * getMemorySize.
     */
    private static ActivityManager.MemoryInfo getActivityMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) AppActivity.App.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi;
    }

    public static String getTotalDiskSize() {
        // Decimal text of the byte total from getRomInfo, which is "0" when no volume could be
        // read.
        return String.valueOf(getRomInfo().get("totalSize"));
    }

    public static String getAvailableDiskSize() {
        return String.valueOf(getRomInfo().get("availableSize"));
    }

    private static Map<String, Long> getDiskState(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        Map<String, Long> diskSpace = new HashMap<>();
        diskSpace.put("totalSize", totalBlocks * blockSize);
        diskSpace.put("availableSize", availableBlocks * blockSize);
        return diskSpace;
    }

    /**
     * Sums the size and used space of storage volumes, found through StorageManager's non-public
     * getVolumes method by reflection. The result has two byte counts: totalSize and
     * availableSize, where availableSize is total minus used.
     */
    private static Map<String, Long> getRomInfo() {
        StorageManager storageManager = (StorageManager) AppActivity.App.getSystemService(Context.STORAGE_SERVICE);
        long totalBytes = 0;
        long usedBytes = 0;
        try {
            Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
            // Any failure in the reflective calls, including a missing method or field, jumps to
            // the catch after the loop.
            List<Object> volumes = (List<Object>) getVolumes.invoke(storageManager);

            int sdkVersion = Build.VERSION.SDK_INT;
            for (Object obj : volumes) {
                // The volume type is read from a public field by reflection. Only type 1 volumes
                // count toward the totals. Type 0 volumes, logged as TYPE_PUBLIC, are only logged.
                int type = obj.getClass().getField("type").getInt(obj);
                Log.d(TAG, "type: " + type);
                if (type == 1) {
                    long volumeBytes = 0;
                    // From API 26, the size comes from StorageStatsManager for the volume's
                    // fsUuid. On API 25 it comes from the reflective getPrimaryStorageSize. Below
                    // API 25, volumeBytes stays 0 and is replaced by the file system total further
                    // down.
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        String fsUuid = (String) obj.getClass().getDeclaredMethod("getFsUuid").invoke(obj);
                        volumeBytes = getTotalSize(fsUuid);
                        Log.d(TAG, "query:totalSize " + volumeBytes + " free " + (volumeBytes - getFreeBytes(fsUuid)));
                    } else if (sdkVersion >= Build.VERSION_CODES.N_MR1) {
                        volumeBytes = (Long) StorageManager.class.getMethod("getPrimaryStorageSize").invoke(storageManager);
                    }

                    // A volume that is not readable is skipped entirely, so it adds nothing to
                    // either sum.
                    if ((Boolean) obj.getClass().getDeclaredMethod("isMountedReadable").invoke(obj)) {
                        File file = (File) obj.getClass().getDeclaredMethod("getPath").invoke(obj);
                        Log.d(TAG, "query: " + file.getAbsolutePath());
                        // A size of 0 from the branch above, or the -1 error result of getTotalSize,
                        // falls back to the file system total.
                        if (volumeBytes<=0) volumeBytes = file.getTotalSpace();

                        // Used space is the reported volume size minus the file system's free
                        // space. A 64 GB volume with 20 GB free adds 44 GB used, which leaves 20
                        // GB available.
                        long f = file.getFreeSpace();
                        usedBytes += (volumeBytes - f);
                        totalBytes += volumeBytes;
                    }
                } else if (type == 0) {
                    if ((Boolean) obj.getClass().getDeclaredMethod("isMountedReadable").invoke(obj)) {
                        File file = (File) obj.getClass().getDeclaredMethod("getPath").invoke(obj);
                        long test1 = file.getTotalSpace() - file.getFreeSpace();
                        long test2 = file.getTotalSpace();
                        Log.d(TAG, "query: TYPE_PUBLIC test1 " + test1 + " total test2 " + test2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Long> diskSpace = new HashMap<>();
        diskSpace.put("totalSize", totalBytes);
        diskSpace.put("availableSize", totalBytes - usedBytes);
        return diskSpace;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static long getTotalSize(String fsUuid) {
        try {
            UUID id;
            if (fsUuid == null) id = StorageManager.UUID_DEFAULT;
            else id = UUID.fromString(fsUuid);
            StorageStatsManager stats = AppActivity.App.getSystemService(StorageStatsManager.class);
            return stats.getTotalBytes(id);
        } catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException | IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static long getFreeBytes(String fsUuid) {
        try {
            UUID id;
            if (fsUuid == null) id = StorageManager.UUID_DEFAULT;
            else id = UUID.fromString(fsUuid);
            StorageStatsManager stats = AppActivity.App.getSystemService(StorageStatsManager.class);
            return stats.getFreeBytes(id);
        } catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException | IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getCPUCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    // Schedules a local notification under notifyId, shown delay seconds from now
    public static void sendLocalNotification(
            int notifyId,
            String title,
            String content,
            int delay)
    {

        NotifyObject notify = new NotifyObject();
        notify.title = title;
        notify.content = content;
        notify.subText = "";
        notify.type = 1;
        notify.activityClass = AppActivity.class;
        // The fire time is on the elapsed-realtime clock, not wall time. A delay of 60 puts it
        // 60000 ms after the current uptime.
        notify.firstTime = SystemClock.elapsedRealtime() + delay * 1000;
        //通知的小图标
        notify.icon = R.drawable.notify_icon;
        // 通知的大图标
        notify.largeIcon = R.mipmap.ic_launcher_round;

        // The map holds this one notification, keyed by notifyId. It is built as an anonymous
        // HashMap subclass whose initializer makes the single put.
        HashMap<Integer, NotifyObject> notifyMap = new HashMap<Integer, NotifyObject>() {
            {
                put(notifyId, notify);
            }

        };

        NotificationPublisher.notifyByAlarm(AppActivity.App, notifyMap);
    }

    public static void clearAllNotifyMsg() {
        NotificationPublisher.clearAllNotifyMsg(AppActivity.App);
    }

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Starts as true and becomes false only when a check says so. From API 24 the compat manager
     * answers. On API 19 to 23, the app op is checked by reflection. Below API 19 the answer is
     * always true.
     */
    public static boolean isNotificationAuth() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManagerCompat the_manager = NotificationManagerCompat.from(AppActivity.App);
            result = the_manager.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) AppActivity.App.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = AppActivity.App.getApplicationInfo();
            String pkg = AppActivity.App.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                        String.class);
                // OP_POST_NOTIFICATION is a static int field. Field.get ignores its argument for
                // static fields, so the Integer.class passed here has no effect.
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as permitted. Any reflection failure lands in one of
                // the empty catches and leaves result true.
                result = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (NoSuchFieldException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (RuntimeException e) {
            }
        }

        return result;
    }

    /**
     * Builds a settings intent that depends on the API level. API 26 and up opens the app details
     * screen. API 21 to 25 opens the notification settings, with the package and uid as extras.
     * API 19 opens app details with the default category. Older levels open app details or, at API
     * 8 and below, the installed-app screen.
     */
    public static void jumpToSysSetting() {
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.fromParts("package", Cocos2dxHelper.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            i.putExtra("app_package", Cocos2dxHelper.getPackageName());
            i.putExtra("app_uid", AppActivity.App.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + Cocos2dxHelper.getPackageName()));
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.setData(Uri.fromParts("package", Cocos2dxHelper.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                i.setAction(Intent.ACTION_VIEW);
                i.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                i.putExtra("com.android.settings.ApplicationPkgName", Cocos2dxHelper.getPackageName());
            }
        }
        startActivitySafely(AppActivity.App, i);
    }

    /**
     * From API 28 the answer comes from the decor view's root window insets, so the view must
     * already be attached. Below that, vendor-specific probes run, chosen by a case-insensitive
     * manufacturer match. Any other manufacturer yields false.
     */
    public static boolean hasNotchInScreen() {
        Activity mactivity = AppActivity.App;
        boolean hasNotch = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = mactivity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            hasNotch = displayCutout != null;
        } else {
            String manufacturer = Build.MANUFACTURER;
            if (TextUtils.isEmpty(manufacturer)) {
                return false;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                hasNotch = hasNotchHw(mactivity);
            } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                hasNotch = hasNotchXiaoMi(mactivity);
            } else if (manufacturer.equalsIgnoreCase("oppo")) {
                hasNotch = hasNotchOPPO(mactivity);
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                hasNotch = hasNotchVIVO(mactivity);
            }
        }
        return hasNotch;
    }

    private static boolean hasNotchVIVO(Activity mActivity) {
        boolean ret = false;
        try {
            // Looks up android.util.FtFeature by reflection and passes the constant as is. Any
            // exception, for example on a device without the class, is printed and gives false.
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport",int.class);
            ret = (boolean) method.invoke(FtFeature,0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static boolean hasNotchOPPO(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // True only when the package manager reports this vendor system feature.
        return  pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean hasNotchXiaoMi(Activity mActivity) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class,int.class);
            // Reads ro.miui.notch with a default of 1. A value of 1, including an unset property
            // that falls back to the default, gives true.
            int isNotch = (int) getInt.invoke(SystemProperties,"ro.miui.notch",1);
            if(isNotch==1) ret=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Calls HwNotchSizeUtil.hasNotchInScreen through the activity's class loader. Every exception
     * is swallowed without logging, and the result is then false.
     */
    private static boolean hasNotchHw(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e){
        }
        return ret;
    }

    public static void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) AppActivity.App.getSystemService(Context.CLIPBOARD_SERVICE);
        // Stores the text as a plain-text clip under the fixed label "Label".
        ClipData clip = ClipData.newPlainText("Label", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Shows a modal dialog whose buttons call cbObj.onOK(), onCancel() or onIgnor() in JavaScript.
     * cbObj must name a script object that has those methods. The dialog is built inside
     * runOnUiThread because Android views must be created on the UI thread.
     */
    public static void systemAlert(final String title, final String text, final String cbObj, final String btnOK, final String btnCancel, final String btnIgnor) {
        AppActivity.App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.App);
                builder.setTitle(title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(text);

                builder.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callJS(String.format("%s.onOK()", cbObj));
                    }
                });

                // The Cancel and Ignore buttons are added only when their labels are non-empty.
                // Both labels must be non-null, because isEmpty is called on them directly.
                if (!btnCancel.isEmpty()) {
                    builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callJS(String.format("%s.onCancel()", cbObj));
                        }
                    });
                }

                if (!btnIgnor.isEmpty()) {
                    builder.setNeutralButton(btnIgnor, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callJS(String.format("%s.onIgnor()", cbObj));
                        }
                    });
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Queues the code on the Cocos GL thread, so script evaluation never runs on the UI thread or
     * on a worker thread.
     */
    private static void callJS(String code) {
        AppActivity.App.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }

        });
    }

    /**
     * Picks one of three routes. Builds where Funplus.isAmazon() is true open the Amazon store
     * page. Otherwise the caller chooses between the Play in-app review flow and the Play Store
     * listing.
     */
    public static void rateApp(boolean useInAppReview) {
        if (Funplus.isAmazon()) {
            startActivitySafely(AppActivity.App, new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.amazon.com/gp/mas/dl/android?p=" + AppActivity.App.getPackageName())));
        } else if (useInAppReview) {
            ReviewManager manager = ReviewManagerFactory.create(AppActivity.App);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // The review flow launches only after the request succeeds. A failed request
                    // is dropped, and nothing is reported back.
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        manager.launchReviewFlow(AppActivity.App, reviewInfo);
                    }
                }
            });
        } else {
            Uri uri = Uri.parse("market://details?id=" + AppActivity.App.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store page off the back stack. NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it in its own task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            goToMarket.setPackage("com.android.vending");
            // setPackage limits the intent to the Play Store app. If that app is missing,
            // startActivity throws ActivityNotFoundException through startActivitySafely, and the
            // web listing is opened instead.
            try {
                startActivitySafely(AppActivity.App, goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivitySafely(AppActivity.App, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + AppActivity.App.getPackageName())));
            }
        }
    }

    public static void showTestSuite(String className) {
    }

    public static boolean isDeviceRooted() {
        // The checks are short-circuited in order: build tags first, then known su paths, then a
        // which su process. The costlier process launch runs only when both cheaper checks fail.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        // A file that exists at any of these fixed paths is enough to return true.
        String[] paths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Any line of output from which su counts as a hit. Every error gives false, and the
            // finally block destroys the process whether or not a line was read.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * From API 26 a one-shot VibrationEffect at the default amplitude is used. Older levels use
     * the deprecated duration overload.
     */
    public static void vibrate() {
        //获取系统振动服务
        Vibrator vibrator = (Vibrator) AppActivity.App.getSystemService(Context.VIBRATOR_SERVICE);

        //震动10毫秒
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
        else
        {
//noinspection deprecation
            vibrator.vibrate(10);
        }


    }
    /**
     * Reads the data URI of the intent that launched the activity.
     */
    public static   String getDeepLinkQuery(){
        Intent intent = AppActivity.App.getIntent();
        // A launch without a data URI, e.g. from the home screen, has no query.
        Uri data = intent.getData();
        if (data == null) {
            return "";
        }

        Log.d("Deep Link scheme", data.getScheme());

        String query = "";

        // The query is returned only for the idlemafia scheme. For an idlemafia link with a query
        // such as a=1&b=2, that raw text comes back undecoded, and any other scheme gives "".
        if (data.getScheme().equals("idlemafia") && data.getQuery() != null) {
            Log.d("Deep Link, Query", data.getQuery());
            query = data.getQuery();
        }

        return query;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }
    /**
     * Guards getYidunData against overlapping requests. It is false while a worker thread is
     * fetching and set back to true when the thread finishes.
     */
    private static boolean canGetYidunData = true;
    /**
     * Always returns "" at once, and the real value arrives later through JavaScript. A call made
     * while a fetch is still running is ignored.
     */
    public static String getYidunData(final String jsObject) {
        if (!canGetYidunData) return "";

        canGetYidunData = false;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The blocking HTProtect.ioctl call runs on its own thread, so the caller's thread
                // is not held while it runs.
                String data = HTProtect.ioctl(8, "");
                // The result is wrapped in a JavaScript template literal and passed to
                // jsObject.onGetSuccess. When jsObject is null or empty, the data is fetched but
                // not delivered.
                if (jsObject!=null && !jsObject.isEmpty()) callJS(String.format("%s.%s(`%s`)", jsObject, "onGetSuccess", data));
                canGetYidunData = true;
            }
        };
        thread.start();
        return "";
    }

    /**
     * A null intent returns without any action. Otherwise the intent is passed to
     * BrandSafetyUtils.detectAdClick and then started. Exceptions from startActivity, such as
     * ActivityNotFoundException, reach the caller.
     */
    public static void startActivitySafely(Activity context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        context.startActivity(intent);
    }
}
