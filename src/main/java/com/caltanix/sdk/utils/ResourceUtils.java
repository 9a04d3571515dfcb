package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * The app's resources looked up by name; an id is 0 when the app has no such resource.
 */
public class ResourceUtils {

    public static String getString(Context context, String name) {
        // Throws Resources.NotFoundException when the id is 0.
        return context.getString(identifier(context, name, "string"));
    }

    public static int getDrawableId(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return identifier(context, name, "id");
    }

    private static int identifier(Context context, String name, String type) {
        // Looks only in the context's own package. Returns 0 for a missing name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
