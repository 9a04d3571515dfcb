package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;

/**
 * What the SDK knows of the app: its current activity and whether it is in the foreground
 * (followed from the app's activities once the first one is set), the current context, and the
 * current user and game as last stored.
 */
public class ContextConstantUtils {

    /** Whether this is the build for China; this app is not. */
    public static boolean IS_CHINA = false;

    private static Application application;
    /**
     * The application whose activities are already followed, so repeated calls never register a
     * second set of callbacks.
     */
    private static Application followed;
    private static Activity currentActivity;
    private static Context currentContext;
    /**
     * Stays false until a resume is seen after the callbacks are registered.
     */
    private static boolean isAppInForeground;

    /** Called by the app's activity when it is created; from then on its activities are followed. */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        // Overwrites whatever setApplication stored.
        application = activity.getApplication();
        if (followed != application) {
            followed = application;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                    // An activity becomes current as soon as it is created, before it resumes.
                    currentActivity = a;
                }

                @Override
                public void onActivityStarted(Activity a) {
                }

                @Override
                public void onActivityResumed(Activity a) {
                    currentActivity = a;
                    isAppInForeground = true;
                }

                @Override
                public void onActivityPaused(Activity a) {
                    // Reads false between one activity's pause and the next one's resume, even
                    // when the app stays in front.
                    isAppInForeground = false;
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    // Cleared only if it is still current, so an activity created later is kept.
                    if (currentActivity == a) {
                        currentActivity = null;
                    }
                }
            });
        }
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setCurrentContext(Context context) {
        currentContext = context;
    }

    /** The context last set, else the current activity. */
    public static Context getCurrentContext() {
        // A set context takes precedence until it is set to null.
        return currentContext != null ? currentContext : currentActivity;
    }

    /**
     * Requires a current context or activity for the storage lookup. Each field is null when
     * nothing was stored.
     */
    public static UserInfo getCurrentUser() {
        // The game reports no user id of its own apart from the SDK's.
        return new UserInfo(LocalStorageUtils.retrieve(getCurrentContext(), "CONTEXT_UTILS_RECENTLY_USERID", null), null,
                LocalStorageUtils.retrieve(getCurrentContext(), "CONTEXT_UTILS_RECENTLY_SERVERID", null));
    }

    public static String getGameId() {
        return LocalStorageUtils.retrieve(getCurrentContext(), "CONTEXT_UTILS_RECENTLY_GAMEID", null);
    }

    /** The current context, else the application. */
    public static Context getActiveContext() {
        Context context = getCurrentContext();
        return context != null ? context : application;
    }
}
